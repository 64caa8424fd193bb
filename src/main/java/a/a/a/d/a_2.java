package a.a.a.d;

import a.a.a.e.b;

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
 * answer. The one-letter fields are those that LV_BLELock sets and reads.
 */
public class a_2 {
	private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final int MSG_CONNECT_TIMEOUT = 6;
	private static final int MSG_ANSWER_TIMEOUT = 7;
	private static final int PACKET_KEY_BYTES = 19;
	private static final LV_BLEError[] LOCK_ERRORS = {null, LV_BLEError.KEY_DOUBLELOCK, LV_BLEError.KEY_TIME_ERROR,
			LV_BLEError.KEY_ROOM_ERROR, LV_BLEError.KEY_REPLACE_ERROR, LV_BLEError.KEY_FORBIDDEN_ERROR};

	/** the application context */
	public Context d;
	/** the Bluetooth service and its adapter */
	public BluetoothManager a_3;
	public BluetoothAdapter b;
	/** the caller's callback */
	public LV_BleCallback e;
	/** the scan timeout in ms; 0 scans until stopped */
	public int k;
	/** how long, in ms, a lock may take to connect, and to answer after the last packet */
	public long l = 5000;
	/** whether a door opening runs */
	public boolean E;
	/** the lock being opened */
	public LV_BluetoothLeDevice f;
	/** the key sent to it */
	public LV_PhoneKey C;
	/** the code the opening was asked for with, kept in the open record */
	public String D;
	/** whether the lock has answered */
	public boolean B;
	/** the number of key packets */
	public int v;
	/** the number of the next key packet to write, from 1 */
	public int u;
	/** the number of packets written so far */
	public int w;
	/** the key id, 4 bytes */
	public byte[] x;
	/** bytes 5 to 2 of the lock's temporary MAC address */
	public byte[] y = new byte[4];
	/** the key content */
	public byte[] A;
	/** the state of the connection */
	public a.a.a.c.a_2 n = a.a.a.c.a_2.CONNECT_IDLE;
	/** runs the connect (6) and answer (7) timeouts and the scan timeout on the main thread */
	public final Handler H = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MSG_CONNECT_TIMEOUT)
				((b) message.obj).onConnectFailure(LV_BLEError.CONNECT_TIMEOUT);
			else if (message.what == MSG_ANSWER_TIMEOUT)
				fail(LV_BLEError.COMMUNICATION_TIMEOUTS);
		}
	};
	/** the scan callback */
	public final e F = new e();
	/** the open connection, and the lock's characteristic that the packets are written to */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writer;

	/** told whether the connection came up */
	public b J = new b() {
		@Override
		public void onConnectSuccess(BluetoothGatt connected) {
			synchronized (a_2.this) {
				H.removeMessages(MSG_CONNECT_TIMEOUT);
				n = a.a.a.c.a_2.CONNECT_SUCCESS;
				e.onDeviceConnected(f);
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
	public final BluetoothGattCallback I = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
			synchronized (a_2.this) {
				if (!E)
					return;
				gatt = connection;
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					J.onConnectSuccess(connection);
				} else {
					if (newState == BluetoothProfile.STATE_DISCONNECTED)
						e.onDeviceDisconnected(f);
					J.onConnectFailure(LV_BLEError.CONNECT_FAILURE);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt connection, int status) {
			synchronized (a_2.this) {
				if (!E)
					return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					e.onDeviceServicesDiscoveredFailure(f, status);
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
					write(new byte[] {0, x[0], x[1], x[2], x[3], y[0], y[1], y[2], y[3], (byte) v});
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (a_2.this) {
				if (!E)
					return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					fail(LV_BLEError.WRITER_CHARACTERISTIC_ERROR);
					return;
				}
				w++;
				if (u <= v) {
					int from = (u - 1) * PACKET_KEY_BYTES;
					int to = Math.min(from + PACKET_KEY_BYTES, A.length);
					byte[] packet = new byte[to - from + 1];
					packet[0] = (byte) u++;
					System.arraycopy(A, from, packet, 1, to - from);
					write(packet);
				} else {
					H.sendEmptyMessageDelayed(MSG_ANSWER_TIMEOUT, l);
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic) {
			synchronized (a_2.this) {
				if (!E || B || !NOTIFY.equals(characteristic.getUuid()))
					return;
				B = true;
				byte[] answer = characteristic.getValue();
				if (answer == null || answer.length == 0) {
					fail(LV_BLEError.REV_MESSAGE_ERROR);
				} else if (answer[0] == 0) {
					LV_BluetoothLeDevice device = f;
					LV_KeyOpenRecord record = new LV_KeyOpenRecord(C, D);
					a();
					e.onDoorOpened(device, record);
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
		if (!E)
			return;
		LV_BluetoothLeDevice device = f;
		int tag = w;
		a();
		e.onDoorOpenFail(device, error, tag);
	}

	/**
	 * Closes the connection, if any, and ends the running door opening.
	 */
	public synchronized void a() {
		E = false;
		H.removeMessages(MSG_CONNECT_TIMEOUT);
		H.removeMessages(MSG_ANSWER_TIMEOUT);
		n = a.a.a.c.a_2.CONNECT_IDLE;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * Stops the scan and its timeout.
	 */
	public synchronized void b() {
		F.d = false;
		H.removeCallbacksAndMessages(F);
		if (b != null)
			b.stopLeScan(F);
	}
}
