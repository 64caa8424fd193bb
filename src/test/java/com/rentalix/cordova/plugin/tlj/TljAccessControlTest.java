/*
 * Drives the plug-in's actions through TljHost, which starts a local cloud server and lock
 * devices, calls execute, then runs the looper, thread pool, scans, permission requests and door
 * chooser until idle. Most tests start the host with some lock JSON, call initSDK with CONFIG, and
 * then check the code and message of the latest answer. The host is stopped after every test,
 * which shuts its cloud server down.
 */
package com.rentalix.cordova.plugin.tlj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tlj.stubs.TljHost;

/**
 * The plug-in's actions, run as its Cordova host runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class TljAccessControlTest {
	/**
	 * The building fields and email that initSDK takes as its configuration; the first test shows
	 * initSDK accepting this exact config.
	 */
	private static final String CONFIG = "{\"companyCode\":\"C100\",\"companyLicenseCode\":\"LIC-7Q2X\",\"buildingCode\":\"B01\","
			+ "\"buildingName\":\"Harbour View\",\"buildingKeyCode\":\"BK-93F1\",\"emailAddress\":\"resident@example.com\"}";
	/**
	 * The %d fills in the status byte the lock answers: OPENS uses 0, which the tests treat as an
	 * opened door, and the expired-key test uses 2, which openDoor reports as code 10.
	 */
	private static final String FRONT_GATE = "{\"address\":\"C4:7C:8D:00:00:07\",\"name\":\"Front Gate\",\"answer\":%d,"
			+ "\"authCode\":\"1A2B3C4D\",\"doorType\":1,\"publicDoorId\":7,\"areaId\":1,\"buildingId\":1,\"floorId\":0,"
			+ "\"roomId\":0,\"suiteId\":0,\"mac\":\"A1B2C3D4E5F6\"}";
	/**
	 * Room 101 answers 0, and differs from the front gate in its address, auth code, door type and
	 * room fields.
	 */
	private static final String ROOM_101 = "{\"address\":\"C4:7C:8D:00:01:01\",\"name\":\"Room 101\",\"answer\":0,"
			+ "\"authCode\":\"5E6F7A8B\",\"doorType\":5,\"publicDoorId\":0,\"areaId\":1,\"buildingId\":1,\"floorId\":1,"
			+ "\"roomId\":101,\"suiteId\":0,\"mac\":\"B1B2B3B4B5B6\"}";
	private static final String OPENS = String.format(FRONT_GATE, 0);
	/** a lock whose only key has expired */
	private static final String STOREROOM = ROOM_101.replace("5E6F7A8B", "9C8D7E6F").replace("101", "102");

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh host whose locks and
	 * answers start empty.
	 */
	private final TljHost host = new TljHost();

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * Every test except the two that check initSDK itself starts here, so the SDK is initialised
	 * before the action under test runs.
	 */
	private void start(String... locks) throws Exception {
		host.start("[" + String.join(",", locks) + "]");
		host.call("initSDK", "[" + CONFIG + "]");
	}

	/**
	 * Only the newest answer counts, so earlier ones in host.answers, such as initSDK's, never
	 * affect assertAnswer.
	 */
	private JSONObject answer() {
		return host.answers.get(host.answers.size() - 1);
	}

	private void assertAnswer(int code, String message) throws Exception {
		assertEquals(code, answer().getInt("code"));
		assertEquals(message, answer().getString("message"));
	}

	@Test
	public void initSdkChecksTheConfigAndLoadsTheKeys() throws Exception {
		host.start("[]");
		// With buildingKeyCode renamed away, initSDK answers 9999; the full config is then
		// accepted on the same host.
		host.call("initSDK", "[" + CONFIG.replace("\"buildingKeyCode\"", "\"other\"") + "]");
		assertAnswer(9999, "Invalid configuration");
		host.call("initSDK", "[" + CONFIG + "]");
		assertAnswer(0, "");
	}

	@Test
	public void refreshKeysReloadsTheKeysAndNeedsTheNetwork() throws Exception {
		start(OPENS);
		// Emptying this email's key list in the cloud data makes refreshKeys load no keys, so
		// openDoor finds no door even though the front gate is advertising.
		host.cloud.buildings.getJSONObject(0).getJSONObject("keys").put("resident@example.com", new JSONArray());
		host.call("refreshKeys", "[]");
		assertAnswer(0, "");
		host.call("openDoor", "[]");
		assertAnswer(9999, "No door available.");
		// With no active network, refreshKeys answers 2000 and execute returns false.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(host.call("refreshKeys", "[]"));
		assertAnswer(2000, "Unable to connect to internet.");
	}

	@Test
	public void setScanTimeoutSetsHowLongTheScanRuns() throws Exception {
		start(OPENS);
		// The timeout is given as a string in milliseconds; the clock check below shows that
		// openDoor's scan then runs for at least 20000 ms of the host's looper time before it
		// answers.
		host.call("setScanTimeout", "[\"20000\"]");
		assertAnswer(0, "");
		long before = SystemClock.uptimeMillis();
		host.call("openDoor", "[]");
		assertAnswer(0, "");
		assertTrue(SystemClock.uptimeMillis() - before >= 20000);
	}

	@Test
	public void scanFindsTheLocksWithoutOpeningThem() throws Exception {
		start(OPENS);
		host.call("scan", "[]");
		assertAnswer(0, "");
		assertEquals("scan", answer().getString("action"));
		// Nothing was written to the lock, so scan only listened for adverts and never sent it an
		// open.
		assertTrue(host.locks.get(0).packets.isEmpty());
	}

	@Test
	public void scanAndOpenDoorNeedBluetoothOn() throws Exception {
		start(OPENS);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.call("openDoor", "[]");
		assertAnswer(9999, "Bluetooth not enabled. Please enable Bluetooth.");
		host.call("scan", "[]");
		assertAnswer(9999, "Bluetooth not enabled. Please enable Bluetooth.");
	}

	@Test
	public void openDoorOpensTheOneLockFoundAndRecordsIt() throws Exception {
		start(OPENS);
		host.call("openDoor", "[]");
		assertAnswer(0, "");
		assertEquals(1, host.cloud.records.size());
		assertEquals(1001, host.cloud.records.get(0).getLong("keyId"));
	}

	@Test
	public void openDoorWithTwoLocksOpensThePickedOne() throws Exception {
		// With two locks in range the plug-in shows a chooser; host.door is null at first, so the
		// host cancels it and the answer is code 1.
		start(OPENS, ROOM_101);
		host.call("openDoor", "[]");
		assertAnswer(1, "Cancelled");

		host.door = "Room 101";
		host.call("openDoor", "[]");
		assertAnswer(0, "");
		// Only Room 101 was written to; its 3 packets are the header plus the key packets that the
		// header announces, after which the lock answers 0.
		assertTrue(host.locks.get(0).packets.isEmpty());
		assertEquals(3, host.locks.get(1).packets.size());
	}

	@Test
	public void openDoorWithNoKeyedLockOrARefusingOne() throws Exception {
		start(STOREROOM);
		host.call("openDoor", "[]");
		assertAnswer(9999, "No door available.");

		// A lock added to host.locks after start still advertises in the next scan; it answers
		// status 2, which openDoor reports as code 10, an expired key.
		host.locks.add(new tlj.stubs.LockDevice(new JSONObject(String.format(FRONT_GATE, 2))));
		host.call("openDoor", "[]");
		assertAnswer(10, "Unfortunately your key has expired");
	}

	@Test
	public void permissionsAreAskedFor() throws Exception {
		start(OPENS);
		// Revoking the permissions and having the host deny the request makes scan answer 9999;
		// granting on the next request lets openDoor go through and record the open.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(TljHost.PERMISSIONS);
		host.grant = false;
		host.call("scan", "[]");
		assertAnswer(9999, "Required permissions have not been granted. Unable to open door.");

		host.grant = true;
		host.call("openDoor", "[]");
		assertAnswer(0, "");
		assertEquals(1, host.cloud.records.size());
	}

	@Test
	public void actionsNeedInitSdkAndAKnownName() throws Exception {
		host.start("[]");
		host.call("scan", "[]");
		assertAnswer(9999, "SDK has not been initialised.");
		host.call("initSDK", "[" + CONFIG + "]");
		// For an unknown action, execute returning false is the only result this test checks.
		assertFalse(host.call("unlockAll", "[]"));
	}
}
