/*
 * Drives LV_BLELock through Robolectric's main looper against LockDevice objects built from JSON.
 * Each one advertises the same lock fields and is given an answer code, null where a test waits
 * for a timeout. The callback records each reported event as text in events and keeps the last
 * found device and the last open record. The tests cover scanning and its timeout, the packet
 * layout of an opening, each failure path, a second opening while one is still running, and the
 * static Bluetooth checks.
 */
package com.galvovel.ndk_sc.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.HexUtil;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tlj.stubs.LockDevice;

/**
 * What LV_BLELock does for an SDK caller, against lock stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LV_BLELockTest {
	/**
	 * 80 hex digits are 40 key bytes; at 19 key bytes per packet that makes two full packets and
	 * one of 2 bytes, so the packet count is 3.
	 */
	private static final String KEY_CONTENT = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF0011223344556677";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());
	private final LV_BLELock sdk = new LV_BLELock();
	private final List<String> events = new ArrayList<>();
	private LV_BluetoothLeDevice found;
	private LV_KeyOpenRecord record;
	private LV_PhoneKey key;

	private final LV_BleCallback callback = new LV_BleCallback() {
		@Override
		public void onScanTimeOut() {
			events.add("scan timeout");
		}

		@Override
		public void onDeviceFound(LV_BluetoothLeDevice device) {
			found = device;
			events.add("found " + device.getName());
		}

		@Override
		public void onDeviceConnected(LV_BluetoothLeDevice device) { }

		@Override
		public void onDeviceDisconnected(LV_BluetoothLeDevice device) { }

		@Override
		public void onDeviceServicesDiscoveredFailure(LV_BluetoothLeDevice device, int status) { }

		@Override
		public void onDoorOpenFail(LV_BluetoothLeDevice device, LV_BLEError result, int tag) {
			events.add(result + " after " + tag);
		}

		@Override
		public void onDoorOpened(LV_BluetoothLeDevice device, LV_KeyOpenRecord opened) {
			record = opened;
			events.add("opened " + device.getName());
		}
	};

	@Before
	public void setUp() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		sdk.init(app, callback);
		// Only kid, doorName and keyContent are set; the other fields take the opt defaults.
		key = new LV_PhoneKey(new JSONObject().put("kid", 1001).put("doorName", "Front Gate").put("keyContent", KEY_CONTENT));
	}

	private LockDevice lock(String address, Integer answer) throws Exception {
		return new LockDevice(new JSONObject().put("address", address).put("name", "Lock " + address.substring(15))
				.put("answer", answer).put("authCode", "1A2B3C4D").put("doorType", 1).put("publicDoorId", 7)
				.put("areaId", 1).put("buildingId", 2).put("floorId", 3).put("roomId", 101).put("suiteId", 4)
				.put("mac", "A1B2C3D4E5F6"));
	}

	/** Finds the lock in a scan and asks it to open. */
	private void open(LockDevice lock) {
		// With a 1000 ms scan, idling for the full second lets the scan timeout run, so OpenDoor
		// starts after the scan has stopped.
		sdk.setScanTimeout(1000);
		sdk.startScan();
		lock.advertise(-60);
		main.idleFor(Duration.ofMillis(1000));
		sdk.OpenDoor(found, key, "resident@example.com");
		// Runs the work queued on the main looper so the exchange can go forward before the test
		// reads events.
		main.idle();
	}

	@Test
	public void scanReportsEachLockAdvertAndEndsAtItsTimeout() throws Exception {
		LockDevice lock = lock("C4:7C:8D:00:00:07", 0);
		sdk.setScanTimeout(3000);
		sdk.startScan();
		lock.advertise(-50);
		lock.advertise(-70);
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		// An advert holding only a flags entry has no lock data, so this device gives no
		// onDeviceFound and only the two adverts of Lock 07 are reported.
		scan.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:00:00:08"), -40, new byte[] {2, 1, 6});
		main.idleFor(Duration.ofMillis(2999));
		assertEquals(Arrays.asList("found Lock 07", "found Lock 07"), events);
		// Both adverts are added to one device object: (-50 + -70) / 2 = -60.
		assertEquals(-60, found.getRunningAverageRssi(), 0);

		main.idleFor(Duration.ofMillis(1));
		assertEquals("scan timeout", events.get(2));
		// The timeout's stopScan removed the scan callback from the adapter.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void openDoorSendsTheKeyInPacketsAndReportsTheOpening() throws Exception {
		LockDevice lock = lock("C4:7C:8D:00:00:07", 0);
		open(lock);
		assertEquals("opened Lock 07", events.get(events.size() - 1));
		assertEquals("Front Gate", record.getRoomName());

		// The first packet is 0, the key id, the MAC part and the packet count: kid 1001 is 0x03E9
		// in four big-endian bytes, bytes 5 to 2 of A1B2C3D4E5F6 are F6 E5 D4 C3 in that order,
		// and the count is 3.
		assertArrayEquals(new byte[] {0, 0, 0, 0x03, (byte) 0xE9, (byte) 0xF6, (byte) 0xE5, (byte) 0xD4, (byte) 0xC3, 3},
				lock.packets.get(0));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int n = 1; n <= 3; n++) {
			byte[] packet = lock.packets.get(n);
			assertEquals(n, packet[0]);
			// Packets 1 and 2 carry their number byte and 19 key bytes, 20 bytes in all; packet 3
			// carries the 2 key bytes left, 3 bytes in all.
			assertEquals(n < 3 ? 20 : 3, packet.length);
			sent.write(packet, 1, packet.length - 1);
		}
		// Joined in order, the packet payloads give back the whole key content.
		assertEquals(KEY_CONTENT, HexUtil.toHex(sent.toByteArray()));
	}

	@Test
	public void failuresAreReportedAndEndTheOpening() throws Exception {
		open(lock("C4:7C:8D:00:00:01", 2));
		// Answer 2 maps to KEY_TIME_ERROR through the engine's table of lock errors; the tag 4
		// counts the first packet and the three key packets.
		assertEquals("KEY_TIME_ERROR after 4", events.get(events.size() - 1));

		open(lock("C4:7C:8D:00:00:02", null));
		// The lock gives no answer, so the 5000 ms answer timeout, started after the last write,
		// ends the opening.
		main.idleFor(Duration.ofMillis(5000));
		assertEquals("COMMUNICATION_TIMEOUTS after 4", events.get(events.size() - 1));

		LockDevice unreachable = lock("C4:7C:8D:00:00:03", 0);
		// With an interceptor that does nothing the connection never reports, so the 5000 ms
		// connect timeout fires with no packet written.
		shadowOf(unreachable.device).setGattConnectionInterceptor(gatt -> { });
		open(unreachable);
		main.idleFor(Duration.ofMillis(5000));
		assertEquals("CONNECT_TIMEOUT after 0", events.get(events.size() - 1));
	}

	@Test
	public void openDoorWhileOneRunsIsIgnoredUntilGttClose() throws Exception {
		LockDevice silent = lock("C4:7C:8D:00:00:01", null);
		LockDevice opens = lock("C4:7C:8D:00:00:02", 0);
		open(silent);
		open(opens);
		// The second OpenDoor came while the silent lock's opening was still running, so nothing
		// was written to the second lock.
		assertTrue(opens.packets.isEmpty());

		// gttClose ends the stuck opening, after which the same call opens the door.
		sdk.gttClose();
		open(opens);
		assertEquals("opened Lock 02", events.get(events.size() - 1));
	}

	@Test
	public void bluetoothSupportAndState() {
		// A null context counts as no BLE support.
		assertFalse(LV_BLELock.isSupportBle(null));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(LV_BLELock.isSupportBle(app));
		// Without the LE feature Bluetooth is reported as not enabled, even though setUp enabled
		// the adapter.
		assertFalse(LV_BLELock.isBleEnable(app));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(LV_BLELock.isSupportBle(app));
		assertFalse(LV_BLELock.isBleEnable(app));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(LV_BLELock.isBleEnable(app));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The request code 5 is passed along with the system's request-enable intent; the test
		// checks only the intent's action.
		LV_BLELock.enableBluetooth(activity, 5);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
}
