package a.a.a.d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The period scan: an LE scan that stops after timeout ms and then reports onScanTimeOut(). Each
 * lock advert gives onDeviceFound, the same device object for every advert of one lock in a scan.
 */
public class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {
	/** the engine that started the scan */
	public BleEngine engine;
	/** the scan timeout in ms; 0 scans until stopped */
	public long timeout;
	/** whether the scan runs */
	public boolean scanning;
	/** the locks seen in this scan, by address */
	private final Map<String, LV_BluetoothLeDevice> seen = new HashMap<>();

	/**
	 * Starts the scan, and its timeout when timeout > 0.
	 */
	public void start() {
		synchronized (seen) {
			seen.clear();
		}
		engine.handler.removeCallbacksAndMessages(this);
		engine.bluetoothAdapter.startLeScan(this);
		if (timeout > 0) {
			engine.handler.postDelayed(() -> {
				engine.stopScan();
				engine.callback.onScanTimeOut();
			}, this, timeout);
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		LV_BluetoothLeDevice lock;
		synchronized (seen) {
			if (!scanning)
				return;
			lock = seen.get(device.getAddress());
			if (lock != null) {
				lock.addRssi(rssi);
			} else {
				lock = new LV_BluetoothLeDevice(device, rssi, scanRecord);
				if (lock.getAuthCode() == null)
					return;
				seen.put(device.getAddress(), lock);
			}
		}
		engine.callback.onDeviceFound(lock);
	}
}
