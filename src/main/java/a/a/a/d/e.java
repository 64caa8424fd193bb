package a.a.a.d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The period scan: an LE scan that stops after c ms and then reports onScanTimeOut(). Each lock
 * advert gives onDeviceFound, the same device object for every advert of one lock in a scan.
 */
public class e implements BluetoothAdapter.LeScanCallback {
	/** the engine that started the scan */
	public a_2 b;
	/** the scan timeout in ms; 0 scans until stopped */
	public long c;
	/** whether the scan runs */
	public boolean d;
	/** the locks seen in this scan, by address */
	private final Map<String, LV_BluetoothLeDevice> seen = new HashMap<>();

	/**
	 * Starts the scan, and its timeout when c > 0.
	 */
	public void a() {
		synchronized (seen) {
			seen.clear();
		}
		b.H.removeCallbacksAndMessages(this);
		b.b.startLeScan(this);
		if (c > 0) {
			b.H.postDelayed(() -> {
				b.b();
				b.e.onScanTimeOut();
			}, this, c);
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		LV_BluetoothLeDevice lock;
		synchronized (seen) {
			if (!d)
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
		b.e.onDeviceFound(lock);
	}
}
