package a.a.a.e;

import android.bluetooth.BluetoothGatt;

import com.galvovel.ndk_sc.ble.LV_BLEError;

/**
 * Told whether the connection to a lock came up; the connect timeout message hands its failure
 * here too.
 */
public interface IConnectCallback {
	void onConnectSuccess(BluetoothGatt gatt);

	void onConnectFailure(LV_BLEError error);
}
