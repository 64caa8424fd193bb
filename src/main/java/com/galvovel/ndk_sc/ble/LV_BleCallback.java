package com.galvovel.ndk_sc.ble;

import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

/**
 * What LV_BLELock reports to its caller: the scan's finds and end, and each door opening's steps
 * and outcome.
 */
public interface LV_BleCallback {
	void onScanTimeOut();

	void onDeviceFound(LV_BluetoothLeDevice device);

	void onDeviceConnected(LV_BluetoothLeDevice device);

	void onDeviceDisconnected(LV_BluetoothLeDevice device);

	void onDeviceServicesDiscoveredFailure(LV_BluetoothLeDevice device, int status);

	/**
	 * @param tag the number of packets the lock had been sent when the opening failed
	 */
	void onDoorOpenFail(LV_BluetoothLeDevice device, LV_BLEError result, int tag);

	void onDoorOpened(LV_BluetoothLeDevice device, LV_KeyOpenRecord record);
}
