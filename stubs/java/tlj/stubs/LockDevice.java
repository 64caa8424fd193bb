package tlj.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a TLJ lock, under Robolectric: it advertises its lock fields to the adapter's LE
 * scan callbacks, serves the fff0 GATT service to a connection, keeps the packets written to it
 * and, after the header and the key packets it announces, answers with its status (none when the
 * status is null).
 */
public class LockDevice {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

	public final BluetoothDevice device;
	public final int rssi;
	/** the status byte it answers, or null for no answer */
	public final Integer answer;
	/** the packets written to it over its last connection */
	public final List<byte[]> packets = new ArrayList<>();
	private final byte[] advert;
	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * @param lock address, name, rssi, answer (absent for none) and the advert fields: authCode (8
	 *        hex digits), doorType, publicDoorId, areaId, buildingId, floorId, roomId, suiteId,
	 *        mac (12 hex digits)
	 */
	public LockDevice(JSONObject lock) throws Exception {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.getString("address"));
		shadowOf(device).setName(lock.getString("name"));
		shadowOf(device).setGattConnectionInterceptor(this::connect);
		rssi = lock.optInt("rssi", -60);
		answer = lock.has("answer") ? lock.getInt("answer") : null;
		ByteBuffer data = ByteBuffer.allocate(24).put(new byte[] {2, 0x01, 0x06, 20, (byte) 0xFF});
		data.putInt((int) Long.parseLong(lock.getString("authCode"), 16)).put((byte) lock.getInt("doorType"))
				.putShort((short) lock.getInt("publicDoorId")).put((byte) lock.getInt("areaId"))
				.put((byte) lock.getInt("buildingId")).put((byte) lock.getInt("floorId"))
				.putShort((short) lock.getInt("roomId")).put((byte) lock.getInt("suiteId"));
		data.put(ByteBuffer.allocate(8).putLong(Long.parseLong(lock.getString("mac"), 16)).array(), 2, 6);
		advert = data.array();
	}

	/**
	 * Delivers the advert, seen at this RSSI, to every running LE scan.
	 */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
			callback.onLeScan(device, rssi, advert);
	}

	private void connect(BluetoothGatt gatt) {
		ShadowBluetoothGatt lock = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		lock.addDiscoverableService(service);
		lock.allowCharacteristicNotification(notify);
		packets.clear();
		BluetoothGattCallback phone = lock.getGattCallback();
		lock.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				packets.add(characteristic.getValue().clone());
				boolean last = packets.size() == (packets.get(0)[9] & 0xFF) + 1;
				phone.onCharacteristicWrite(g, characteristic, status);
				if (answer != null && last) {
					main.post(() -> {
						byte[] value = {answer.byteValue()};
						notify.setValue(value);
						phone.onCharacteristicChanged(g, notify, value);
					});
				}
			}
		});
		main.post(() -> lock.notifyConnection(device.getAddress()));
	}
}
