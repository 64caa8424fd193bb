package a.a.a.d;

import a.a.a.c.ConnectState;
import a.a.a.e.IConnectCallback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;
import com.galvovel.ndk_sc.ble.LV_BLEError;
import com.galvovel.ndk_sc.ble.LV_BleCallback;

import java.util.UUID;

/**
 * The engine behind LV_BLELock: it scans, connects to a lock, sends it the key and reads its
 * answer. LV_BLELock sets and reads its public fields.
 */
public class BleEngine {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final int MSG_CONNECT_TIMEOUT = 6;
	private static final int MSG_ANSWER_TIMEOUT = 7;
	public static final int PACKET_KEY_BYTES = 19;
	private static final LV_BLEError[] LOCK_ERRORS = {null, LV_BLEError.KEY_DOUBLELOCK, LV_BLEError.KEY_TIME_ERROR,
			LV_BLEError.KEY_ROOM_ERROR, LV_BLEError.KEY_REPLACE_ERROR, LV_BLEError.KEY_FORBIDDEN_ERROR};

	/** the application context */
	public Context context;
	/** the Bluetooth service and its adapter */
	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	/** the caller's callback */
	public LV_BleCallback callback;
	/** the scan timeout in ms; 0 scans until stopped */
	public int scanTimeout;
	/** how long, in ms, a lock may take to connect, and to answer after the last packet */
	public long timeout = 5000;
	/** whether a door opening runs */
	public boolean opening;
	/** the lock being opened */
	public LV_BluetoothLeDevice device;
	/** the key sent to it */
	public LV_PhoneKey key;
	/** the code the opening was asked for with, kept in the open record */
	public String lockCode;
	/** whether the lock has answered */
	public boolean answered;
	/** the number of key packets */
	public int packetCount;
	/** the number of the next key packet to write, from 1 */
	public int nextPacket;
	/** the number of packets written so far */
	public int packetsWritten;
	/** the key id, 4 bytes */
	public byte[] keyId;
	/** bytes 5 to 2 of the lock's temporary MAC address */
	public byte[] macPart = new byte[4];
	/** the key content */
	public byte[] keyContent;
	/** the state of the connection */
	public ConnectState connectState = ConnectState.CONNECT_IDLE;
	/** runs the connect (6) and answer (7) timeouts and the scan timeout on the main thread */
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MSG_CONNECT_TIMEOUT)
				((IConnectCallback) message.obj).onConnectFailure(LV_BLEError.CONNECT_TIMEOUT);
			else if (message.what == MSG_ANSWER_TIMEOUT)
				fail(LV_BLEError.COMMUNICATION_TIMEOUTS);
		}
	};
	/** the scan callback */
	public final PeriodScanCallback scanCallback = new PeriodScanCallback();
	/** the open connection, and the lock's characteristic that the packets are written to */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writer;

	/** told whether the connection came up */
	public IConnectCallback connectCallback = new IConnectCallback() {
		@Override
		public void onConnectSuccess(BluetoothGatt connected) {
			synchronized (BleEngine.this) {
				handler.removeMessages(MSG_CONNECT_TIMEOUT);
				connectState = ConnectState.CONNECT_SUCCESS;
				callback.onDeviceConnected(device);
				if (!connected.discoverServices())
					fail(LV_BLEError.DISCOVER_SERVICES_FAILURE);
			}
		}

		@Override
		public void onConnectFailure(LV_BLEError error) {
			fail(error);
		}
	};

	/** runs the door-opening exchange with the lock */
	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
			synchronized (BleEngine.this) {
				if (!opening)
					return;
				gatt = connection;
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					connectCallback.onConnectSuccess(connection);
				} else {
					if (newState == BluetoothProfile.STATE_DISCONNECTED)
						callback.onDeviceDisconnected(device);
					connectCallback.onConnectFailure(LV_BLEError.CONNECT_FAILURE);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt connection, int status) {
			synchronized (BleEngine.this) {
				if (!opening)
					return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					callback.onDeviceServicesDiscoveredFailure(device, status);
					fail(LV_BLEError.DISCOVER_SERVICES_FAILURE);
					return;
				}
				BluetoothGattService service = connection.getService(SERVICE);
				if (service == null) {
					fail(LV_BLEError.GET_SERVICE_ERROR);
					return;
				}
				BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
				writer = service.getCharacteristic(WRITE);
				if (notify == null || writer == null)
					fail(LV_BLEError.GET_CHARACTERISTIC_ERROR);
				else if (!connection.setCharacteristicNotification(notify, true))
					fail(LV_BLEError.ENABLE_NOTIFY_ERORR);
				else
					write(new byte[] {0, keyId[0], keyId[1], keyId[2], keyId[3], macPart[0], macPart[1], macPart[2], macPart[3], (byte) packetCount});
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (BleEngine.this) {
				if (!opening)
					return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					fail(LV_BLEError.WRITER_CHARACTERISTIC_ERROR);
					return;
				}
				packetsWritten++;
				if (nextPacket <= packetCount) {
					int from = (nextPacket - 1) * PACKET_KEY_BYTES;
					int to = Math.min(from + PACKET_KEY_BYTES, keyContent.length);
					byte[] packet = new byte[to - from + 1];
					packet[0] = (byte) nextPacket++;
					System.arraycopy(keyContent, from, packet, 1, to - from);
					write(packet);
				} else {
					handler.sendEmptyMessageDelayed(MSG_ANSWER_TIMEOUT, timeout);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
			synchronized (BleEngine.this) {
				if (!opening || answered || !NOTIFY.equals(characteristic.getUuid()))
					return;
				answered = true;
				byte[] answer = characteristic.getValue();
				if (answer == null || answer.length == 0) {
					fail(LV_BLEError.REV_MESSAGE_ERROR);
				} else if (answer[0] == 0) {
					LV_BluetoothLeDevice opened = device;
					LV_KeyOpenRecord record = new LV_KeyOpenRecord(key, lockCode);
					close();
					callback.onDoorOpened(opened, record);
				} else {
					fail(answer[0] > 0 && answer[0] < LOCK_ERRORS.length ? LOCK_ERRORS[answer[0]] : LV_BLEError.KEY_OTHER_ERROR);
				}
			}
		}
	};

	private void write(byte[] packet) {
		writer.setValue(packet);
		if (!gatt.writeCharacteristic(writer))
			fail(LV_BLEError.WRITER_CHARACTERISTIC_ERROR);
	}

	/**
	 * Ends the running door opening with this error, after closing, so that the callback may
	 * start the next one.
	 */
	private synchronized void fail(LV_BLEError error) {
		if (!opening)
			return;
		LV_BluetoothLeDevice failed = device;
		int tag = packetsWritten;
		close();
		callback.onDoorOpenFail(failed, error, tag);
	}

	/**
	 * Closes the connection, if any, and ends the running door opening.
	 */
	public synchronized void close() {
		opening = false;
		handler.removeMessages(MSG_CONNECT_TIMEOUT);
		handler.removeMessages(MSG_ANSWER_TIMEOUT);
		connectState = ConnectState.CONNECT_IDLE;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * Stops the scan and its timeout.
	 */
	public synchronized void stopScan() {
		scanCallback.scanning = false;
		handler.removeCallbacksAndMessages(scanCallback);
		if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(scanCallback);
	}
}
