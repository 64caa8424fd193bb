package tlj.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Adapter;

import com.rentalix.cordova.plugin.tlj.TljAccessControl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does a Cordova app's part for the plug-in, with Robolectric as Android's host. It
 * sets up a phone that can open doors, starts the cloud stand-in and the lock stand-ins, loads
 * the plug-in and runs each call of its calls file through execute, printing every answer; the
 * user picks the door named by tlj.door in the chooser, or Cancel.
 *
 * mvn -q test -Dtest=TljHost [-Dtlj.calls=FILE] [-Dtlj.locks=FILE] [-Dtlj.door=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class TljHost {
	public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT};

	public CloudServer cloud;
	public final List<LockDevice> locks = new ArrayList<>();
	public Activity activity;
	public CordovaInterfaceImpl cordova;
	public TljAccessControl plugin;
	/** every answer of the plug-in, in order */
	public final List<JSONObject> answers = new ArrayList<>();
	/** the door the user picks in the chooser; null cancels it */
	public String door;
	/** whether the user grants the permissions the plug-in asks for */
	public boolean grant = true;
	private final Pool pool = new Pool();
	private ShadowActivity.PermissionsRequest answeredRequest;

	@Test
	public void run() throws Exception {
		start(new String(Files.readAllBytes(Paths.get(System.getProperty("tlj.locks", "stubs/locks.json"))),
				StandardCharsets.UTF_8));
		door = System.getProperty("tlj.door");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("tlj.calls", "stubs/calls.txt")))) {
			String[] call = line.trim().split("\\s+", 2);
			if (!call[0].isEmpty())
				call(call[0], call.length > 1 ? call[1] : "[]");
		}
	}

	@After
	public void stop() {
		if (cloud != null)
			cloud.stop();
		pool.shutdownNow();
	}

	/**
	 * Sets up a phone with Bluetooth LE on, the plug-in's permissions, location and network; the
	 * cloud; these locks (a JSON array of LockDevice's fields); and the plug-in in its Activity.
	 */
	public void start(String locksJson) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(PERMISSIONS);
		LocationManager location = app.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		cloud = new CloudServer(CloudServer.DEFAULT_DATA);
		System.setProperty("tlj.cloud.url", cloud.url());
		JSONArray lockList = new JSONArray(locksJson);
		for (int i = 0; i < lockList.length(); i++)
			locks.add(new LockDevice(lockList.getJSONObject(i)));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		cordova = new CordovaInterfaceImpl(activity, pool);
		plugin = new TljAccessControl();
		plugin.privateInitialize("TljAccessControl", cordova, null, new CordovaPreferences());
	}

	/**
	 * Runs one action as Cordova's bridge does, then lets the host run until all is quiet.
	 * @return what execute returned
	 */
	public boolean call(String action, String args) throws Exception {
		System.out.println("> " + action + " " + args);
		boolean handled = plugin.execute(action, new JSONArray(args), new CallbackContext(action, null) {
			private boolean finished;

			@Override
			public void sendPluginResult(PluginResult result) {
				// as Cordova's bridge does, a callback takes one answer unless it keeps the callback
				if (finished) {
					System.out.println("< dropped, as " + action + " has had its answer: " + result.getMessage());
					return;
				}
				finished = !result.getKeepCallback();
				System.out.println("< " + result.getMessage());
				try {
					answers.add(new JSONObject(result.getMessage()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		if (!handled)
			System.out.println("< execute returned false");
		runHost();
		return handled;
	}

	/**
	 * Lets the background work, the main thread, the scan, the user and the clock run, until none
	 * has more to do (a scan without timeout ends at the round limit).
	 */
	public void runHost() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int round = 0; round < 100; round++) {
			pool.await();
			main.idle();
			boolean scanning = !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
			if (scanning)
				for (LockDevice lock : locks)
					lock.advertise(lock.rssi);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			if (request != null && request != answeredRequest) {
				answeredRequest = request;
				answerPermissions(request);
			} else if (chooser != null && chooser.isShowing()) {
				choose(chooser);
			} else if (!scanning && pool.pending.get() == 0 && main.getNextScheduledTaskTime().isZero()) {
				return;
			}
			main.idleFor(Duration.ofMillis(500));
		}
	}

	private void answerPermissions(ShadowActivity.PermissionsRequest request) throws Exception {
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		System.out.println("user " + (grant ? "grants" : "denies") + " the permissions");
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
	}

	private void choose(AlertDialog chooser) {
		Adapter doors = shadowOf(chooser).getAdapter();
		for (int i = 0; i < doors.getCount(); i++) {
			if (doors.getItem(i).equals(door)) {
				System.out.println("user picks " + door);
				shadowOf(chooser).clickOnItem(i);
				return;
			}
		}
		System.out.println("user cancels the chooser");
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * Cordova's thread pool, counting the tasks that have not ended so that the host can wait.
	 */
	private static class Pool extends ThreadPoolExecutor {
		final AtomicInteger pending = new AtomicInteger();

		Pool() {
			super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
		}

		@Override
		public void execute(Runnable task) {
			pending.incrementAndGet();
			super.execute(task);
		}

		@Override
		protected void afterExecute(Runnable task, Throwable failure) {
			pending.decrementAndGet();
		}

		void await() throws InterruptedException {
			while (pending.get() > 0)
				Thread.sleep(5);
		}
	}
}
