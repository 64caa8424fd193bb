/*
 * Connects JavaScript calls to a Bluetooth lock SDK. execute routes each action. initSDK reads the
 * configuration, builds the LV_BLELock with its callback, and then fetches an auth token and door
 * keys on a worker thread. A scan or openDoor call checks permissions and device state and starts
 * an SDK scan; onDeviceFound pairs each strong enough device with a loaded key whose ids fit it
 * and collects the pairs by door name. When the scan times out, the collected locks become the
 * available set, and for openDoor one lock is opened directly or the user picks one from a dialog.
 * Shared fields are touched from execute, from worker-pool tasks, from SDK callbacks and from the
 * UI thread, and every action except initSDK fails until initSDK has succeeded.
 */
package com.rentalix.cordova.plugin.tlj;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.LV_RequestAction;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;
import com.galvovel.ndk_sc.ble.LV_BLEError;
import com.galvovel.ndk_sc.ble.LV_BLELock;
import com.galvovel.ndk_sc.ble.LV_BleCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for integration with TLJ A/C security system
 */
public class TljAccessControl extends CordovaPlugin {

	public static final String TAG = "TLJAccessControl";

	/**
	 * Action names compared in execute; once the SDK is initialised, any other name makes execute
	 * return false.
	 */
	private static final String ACTION_INIT = "initSDK";
    private static final String ACTION_SCAN = "scan";
    private static final String ACTION_SET_SCAN_TIMEOUT = "setScanTimeout";
    private static final String ACTION_OPEN_DOOR = "openDoor";
    private static final String ACTION_REFRESH_KEYS = "refreshKeys";


	/**
	 * Keys of the initSDK configuration object. validateConfig requires the first six; minRssi and
	 * scanDuration are optional.
	 */
	private static final String CONFIG_COMPANY_CODE = "companyCode";
	private static final String CONFIG_COMPANY_LICENSE_CODE = "companyLicenseCode";
	private static final String CONFIG_BUILDING_CODE = "buildingCode";
	private static final String CONFIG_BUILDING_NAME = "buildingName";
	private static final String CONFIG_BUILDING_KEY_CODE = "buildingKeyCode";
	private static final String CONFIG_EMAIL_ADDRESS = "emailAddress";
	private static final String CONFIG_MIN_RSSI = "minRssi";
	private static final String CONFIG_SCAN_DURATION = "scanDuration";

    /**
     * Devices whose running average RSSI is below the minimum are ignored. The scan duration is
     * held in milliseconds, so the default is three seconds.
     */
    private static final double DEFAULT_MIN_RSSI = -80;
    private static final int DEFAULT_SCAN_DURATION = 3000;

	/**
	 * Request codes passed to cordova.requestPermissions, so that onRequestPermissionResult knows
	 * which action to resume once the user answers.
	 */
	private static final int OPEN_DOOR_REQ_CODE = 100;
    private static final int SCAN_REQ_CODE = 200;

	/**
	 * Permission list used below API level 31, where the separate Bluetooth scan and connect
	 * permissions do not exist.
	 */
	private static final String permissionsSdk30[] = {
            Manifest.permission.BLUETOOTH,
		    Manifest.permission.BLUETOOTH_ADMIN,
		    Manifest.permission.INTERNET,
		    Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	private static final String permissionsSdk31[] = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.INTERNET,
	        Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
	        Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT
	};

	/**
	 * Picked once, when the class loads, from the running API level; both the check and the
	 * request use this list.
	 */
	private static final String[] permissions = (Build.VERSION.SDK_INT >= 31) ? permissionsSdk31 : permissionsSdk30;

	/**
	 * Whether the current scan is for an openDoor call, so that the door opens when it times out.
	 */
	private Boolean openingDoors = false;

	/**
	 * Keys loaded by getKeys on a worker thread while onDeviceFound may be iterating them; the
	 * copy-on-write list gives each loop a stable snapshot while clear and addAll run.
	 */
	private final List<LV_PhoneKey> _keys = new CopyOnWriteArrayList<>();
	private Context _context;
	private Activity _activity;
    /**
     * Receives the results of initSDK, refreshKeys and setScanTimeout, and every door outcome from
     * openDoor, the dialog and the SDK callbacks.
     */
    private CallbackContext _callbackContext;
	private CallbackContext _scanCallbackContext;
    private LV_BLELock _tljBleSdk;
    private TljAuthToken _authToken;
	private LV_BleCallback _tljBleCallback;
	private Boolean _isBluetoothAvailable = false;
	private Boolean _hasNetworkAccess = false;
	/**
	 * Time of the last successful open. It starts at the epoch, so the five-second guard in
	 * doorIsOpen does not block the first scan.
	 */
	private Date _lastOpenedTime = new Date(0);
    /**
     * Locks matched during the current scan only; scan() clears it before each SDK scan starts.
     */
    private ConcurrentHashMap<String, DeviceKey> _scannedLocks = new ConcurrentHashMap<String, DeviceKey>();
    /**
     * Locks that openDoor chooses from. onDeviceFound adds to it during a scan, and onScanTimeOut
     * replaces its contents with the current scan's matches.
     */
    private ConcurrentHashMap<String, DeviceKey> _availableLocks = new ConcurrentHashMap<String, DeviceKey>();
	private String _companyCode = null;
	private String _companyLicenseCode = null;
	private String _buildingCode = null;
	private String _buildingName = null;
	private String _buildingKeyCode = null;
	private String _emailAddress = null;
	/**
	 * Kept across initSDK calls when a later configuration omits minRssi, unlike the scan
	 * duration, which is reset to its default each time.
	 */
	private double _minRssi = DEFAULT_MIN_RSSI;
    private int _scanDuration = DEFAULT_SCAN_DURATION;
    /**
     * Lets the anonymous SDK callback reach the private openDoor method of this instance.
     */
    private TljAccessControl _self = null;


	/**
	 * Cordova calls this before any execute call, so _context and _activity are ready when actions
	 * and callbacks use them.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(TAG, "BEGIN: initialize()");
        // Get app context and activity
		_context = cordova.getContext();
        _activity = cordova.getActivity();
        _self = this;
		Log.v(TAG, "END: initialize()");
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.v(TAG, "BEGIN: execute(" + action + ")");
		JSONObject response;
		boolean handled;

        // "scan" keeps its own callback, which openDoor also takes for its scan stage. Every other
        // action overwrites _callbackContext, so door results and errors go to the most recent
        // non-scan caller; the answer that the SDK has not been initialised goes to this call
        // itself.
        if (ACTION_SCAN.equals(action)) {
	    	this._scanCallbackContext = callbackContext;
		} else {
			this._callbackContext = callbackContext;
		}

        handled = true;
		if (ACTION_INIT.equals(action)) {
			initSDK(args.getJSONObject(0));
		} else {
			// Every action except initSDK needs the lock object, which only a configuration
			// accepted by initSDK creates; otherwise this call gets an error straight away.
			if (_tljBleSdk == null) {
				Log.e(TAG, "SDK has not been initialised. Aborting action \"" + action + "\"");
				response = ResponseFactory.CreateError(action, "SDK has not been initialised.");
				callbackContext.error(response);
			} else if (ACTION_REFRESH_KEYS.equals(action)) {
				// getKeys runs here on the calling thread and makes its network requests
				// synchronously before the success or error answer is sent.
				if (hasNetworkAccess()){
					if (getKeys()) {
						response = ResponseFactory.CreateSuccess(action);
						this._callbackContext.success(response);
					} else {
						response = ResponseFactory.CreateError(action, "Failed to refresh keys.");
						this._callbackContext.error(response);
					}
				} else {
					response = ResponseFactory.CreateError(TljErrorCode.NoInternet, action, "Unable to connect to internet.");
					this._callbackContext.error(response);
					handled = false;
				}
			} else if (ACTION_SET_SCAN_TIMEOUT.equals(action)){
				// The first argument is parsed as an integer; text that does not parse becomes 0.
				setScanTimeout(args.getString(0));
            } else if (ACTION_SCAN.equals(action)) {
				// Clearing the flag makes onScanTimeOut answer the scan caller rather than go on
				// to open a door.
				openingDoors = false;
				if (hasAllPermissions(permissions)) {
					Log.v(TAG, action + ": Permissions are valid, requesting door to open.");
					scan();
				} else {
					Log.w(TAG, action + ": Missing one or more permissions, requesting permissions from user.");
					getPermissions(SCAN_REQ_CODE);
				}
            } else if (ACTION_OPEN_DOOR.equals(action)) {
				openingDoors = true;
				this._scanCallbackContext = callbackContext;
				if (hasAllPermissions(permissions)) {
					Log.v(TAG, action + ": Permissions are valid, requesting door to open.");
                    // The door is not opened here. scan() runs and, when the scan times out,
                    // onScanTimeOut calls openDoor(). Errors from the scan stage and the door
                    // result both go to this call's callback.
                    scan();
				} else {
					Log.w(TAG, action + ": Missing one or more permissions, requesting permissions from user.");
					getPermissions(OPEN_DOOR_REQ_CODE);
				}
            } else {
                handled = false;
                Log.v(TAG, "execute(" + action + ") - Method Not Found.");
            }
		}
		return handled;
	}

	/**
	 * Bluetooth counts as available only when the device supports BLE and BLE is switched on; the
	 * result is also cached in _isBluetoothAvailable.
	 */
	public Boolean isBluetoothAvailable(){
		_isBluetoothAvailable = LV_BLELock.isSupportBle(_context) && LV_BLELock.isBleEnable(_context);
		return _isBluetoothAvailable;
	}

	/**
	 * A network that is connected or still connecting passes; having no active network fails.
	 */
	public Boolean hasNetworkAccess(){
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		_hasNetworkAccess = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return _hasNetworkAccess;
	}

    /**
     * Both the GPS and the network location providers must be enabled. A provider whose check
     * throws counts as disabled, so a device lacking either provider fails.
     */
    private Boolean hasLocationService(){
        Boolean gps_enabled = false, network_enabled = false;

        LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) { }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) { }

        return gps_enabled && network_enabled;
    }

    /**
     * True within five seconds of the last open. For example, with the last open at t=10000 ms, a
     * scan at t=14000 gives 4000 < 5000 and is refused, while one at t=15000 proceeds.
     */
    private Boolean doorIsOpen(){
        Long current = System.currentTimeMillis();
        Long last = this._lastOpenedTime.getTime();
        return (current - last) < 5000;
	}

	/**
	 * Asks for the whole permission list, including permissions already granted;
	 * onRequestPermissionResult then resumes the matching action.
	 */
	private void getPermissions(int requestCode) {
		Log.v(TAG, "BEGIN: getPermissions(" + requestCode + ")");
		cordova.requestPermissions(this, requestCode, permissions);
		Log.v(TAG, "END: getPermissions()");
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
										  int[] grantResults) {
		Log.v(TAG, "BEGIN: onRequestPermissionResult(" + requestCode + ")");
		// A single denied permission fails the whole request. The error goes to the callback of the
		// action that asked, under "openDoor" even for a scan request.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "Required permissions have not been granted. Unable to open door.");
				(requestCode == SCAN_REQ_CODE ? this._scanCallbackContext : this._callbackContext).error(response);
				return;
			}
		}
		switch (requestCode) {
			case (OPEN_DOOR_REQ_CODE):
                // After permissions are granted, the scan runs as for openDoor, and the door opens
                // when it times out.
                scan();
				break;
            case (SCAN_REQ_CODE):
                scan();
                break;
		}
		Log.v(TAG, "END: onRequestPermissionResult(" + requestCode + ")");
	}

	/**
	 * Checks every permission without stopping at the first one missing, so each missing
	 * permission is logged; a null list counts as not granted.
	 */
	private boolean hasAllPermissions(String[] permissionList) {
		Log.v(TAG, "BEGIN: hasAllPermissions()");
		if (permissionList == null) {
			return false;
		}
		boolean hasPermission = true;
		for (String p : permissionList) {
			if (!cordova.hasPermission(p)) {
				Log.e(TAG, "Plugin - Missing permission '" + p + "'");
				hasPermission = false;
			}
		}
		Log.v(TAG, "END: hasAllPermissions(" + hasPermission + ")");
		return hasPermission;
	}


	/**
	 * The token and keys are dropped before the configuration is read, so a failed initSDK leaves
	 * no old keys loaded. It leaves any lock object from an earlier successful call in place.
	 */
	private void initSDK(JSONObject config) {
        Log.v(TAG, "BEGIN: initSDK()");
        try {
			// Reset auth token and keys
			this._authToken = null;
			this._keys.clear();

			// Apply the configuration
			if (useConfig(config)) {

                this._tljBleSdk = new LV_BLELock();
                // The configured duration, already in milliseconds, becomes the SDK scan timeout;
                // onScanTimeOut is what ends each scan.
                this._tljBleSdk.setScanTimeout(this._scanDuration);
				// The callback must exist before init, because init is handed this field.
				initCallback();
				this._tljBleSdk.init(this._context, this._tljBleCallback);

				// Check if Bluetooth is available
				isBluetoothAvailable();

                // Success is reported before the token and keys arrive, so a scan started straight
                // after initSDK may match no doors until the background fetch finishes.
                JSONObject response = ResponseFactory.CreateSuccess(ACTION_INIT);
                this._callbackContext.success(response);

                // Kick off auth token and key refresh
                cordova.getThreadPool().execute(() -> {
                    if(getAuthToken()) {
						getKeys();
                    }
                });
			} else {
				Log.e(TAG, "Failed to initialise TLJ SDK. Invalid configuration");
				JSONObject response = ResponseFactory.CreateError(ACTION_INIT, "Invalid configuration");
                this._callbackContext.error(response);
            }
        } catch (Exception e) {
			Log.e(TAG, "Failed to initialise TLJ SDK", e);
			JSONObject response = ResponseFactory.CreateError(ACTION_INIT, e);
			this._callbackContext.error(response);
        } finally {
            Log.v(TAG, "END: initSDK()");
        }
	}

	/**
	 * Clears the six required values first, so invalid input leaves them null. Returns false for
	 * missing keys or values that do not convert, and true once everything is applied.
	 */
	private Boolean useConfig(JSONObject config) {
		Log.v(TAG, "BEGIN: useConfig()");
		Boolean rtn = false;
		_companyCode = null;
		_companyLicenseCode = null;
		_buildingCode = null;
		_buildingName = null;
		_buildingKeyCode = null;
		_emailAddress = null;

		try {

			// Validate the configuration
			if (!validateConfig(config)) {
				Log.e(TAG, "Invalid configuration");
			} else {

				// Apply the required configuration parts
				_companyCode = config.getString(CONFIG_COMPANY_CODE);
				_companyLicenseCode = config.getString(CONFIG_COMPANY_LICENSE_CODE);
				_buildingCode = config.getString(CONFIG_BUILDING_CODE);
				_buildingName = config.getString(CONFIG_BUILDING_NAME);
				_buildingKeyCode = config.getString(CONFIG_BUILDING_KEY_CODE);
				_emailAddress = config.getString(CONFIG_EMAIL_ADDRESS);

				// Try to apply the minimum RSSI
				if (config.has(CONFIG_MIN_RSSI)){
					Log.v(TAG, "Minimum RSSI configuration found");
					_minRssi = config.getDouble(CONFIG_MIN_RSSI);
					// A positive value is taken as a magnitude and negated, so 75 becomes -75.
					if (_minRssi > 0){
						_minRssi = _minRssi * -1;
					}

					Log.v(TAG, "Setting minimum RSSI to " + _minRssi);
				}

                // Try to apply the scan duration
                _scanDuration = DEFAULT_SCAN_DURATION;
                if(config.has(CONFIG_SCAN_DURATION)){
                	int duration = config.getInt(CONFIG_SCAN_DURATION);
                    if(duration < 1)
                    	duration = 1;
                    _scanDuration = duration * 1000; // convert seconds to milliseconds
					Log.v(TAG, "Setting scan duration to to " + _scanDuration);
                }

                Log.v(TAG, "Successfully applied configuration");
				rtn = true;
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error processing configuration", e);
		} finally {
			Log.v(TAG, "END: useConfig(" + rtn + ")");
		}
		return rtn;
	}

	/**
	 * Checks only that the six required keys are present; their values are checked when useConfig
	 * reads them.
	 */
	private boolean validateConfig(JSONObject config) {
		Log.v(TAG, "BEGIN: validateConfig()");
		boolean rtn = config.has(CONFIG_COMPANY_CODE)
				&& config.has(CONFIG_COMPANY_LICENSE_CODE)
				&& config.has(CONFIG_BUILDING_CODE)
				&& config.has(CONFIG_BUILDING_NAME)
				&& config.has(CONFIG_BUILDING_KEY_CODE)
				&& config.has(CONFIG_EMAIL_ADDRESS);

		Log.v(TAG, "END: validateConfig(" + rtn + ")");
		return rtn;
	}

	/**
	 * Builds the SDK callback. Its scan, device and door events drive the rest of the scan, match
	 * and open flow.
	 */
	private void initCallback() {
        Log.v(TAG, "BEGIN: initCallback");
        this._tljBleCallback = new LV_BleCallback() {
			@Override
			public void onScanTimeOut() {
				Log.v(TAG, "BEGIN: onScanTimeOut()");

				// The scan stops, then the locks found by this scan replace the available set, and
				// only then does openDoor run, for an openDoor call; a plain scan answers its caller.
				// So a door open always acts on the latest scan's results.
				_tljBleSdk.stopScan();
				try {
				    _availableLocks.clear();
				    _availableLocks.putAll(_scannedLocks);
				    if (openingDoors) {
                        _self.openDoor();
				    } else {
				        JSONObject response = ResponseFactory.CreateSuccess(ACTION_SCAN);
				        _scanCallbackContext.success(response);
				    }
				} catch (Exception ex) {
				    // Failures here, including any thrown out of openDoor, go to _callbackContext,
				    // not to the scan callback.
				    JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR,ex);
				    _callbackContext.error(response);
				}
				Log.v(TAG, "END: onScanTimeOut()");
			}

			@Override
			public void onDeviceFound(LV_BluetoothLeDevice device) {
				Log.v(TAG, "BEGIN: onDeviceFound(" + device.getName() + ")");
                // The SDK's running average RSSI is compared with _minRssi. With the default of
                // -80, a reading of -85 is skipped and -70 goes on to key matching.
                double rssi = device.getRunningAverageRssi();
				Log.v(TAG, "Found device \"" + device.getName() + "\" with an RSSI of " + rssi);
                // TODO: Maybe check that we have a valid Auth Code before checking RSSI
                if (rssi < _minRssi) {
                    Log.v(TAG, "RSSI for device \"" + device.getName() + "\" is too low, skipping");
                } else {
					LV_PhoneKey openKey = null;
					boolean match;
					// A key qualifies when its auth code equals the device's, ignoring case, and
					// its ids fit the device's door type. Among qualifying keys, the one whose end
					// time string compares greatest is kept; for equal-length yyyyMMddHHmmss
					// strings, that is the key that expires last.
					for (LV_PhoneKey key : _keys) {
						match = false;
						if (doesKeyMatchDevice(key, device)) {
							// The door type decides which ids must be equal. Types 1 and 13 share
							// the public-door check, and any type not listed leaves the key
							// unmatched.
							switch (device.getDoorType()) {
								case 1:
									match = isPublicDoor(device, key);
									break;
								case 2:
									match = isAreaGate(device, key);
									break;
								case 3:
									match = isBuildingGate(device, key);
									break;
								case 4:
									match = isFloorGate(device, key);
									break;
								case 5:
									match = isRoom(device, key);
									break;
								case 6:
									match = isSuite(device, key);
									break;
								case 13:
									match = isPublicDoor(device, key);
									break;
							}

							// TODO: Do we want to store multiple matches?
							// If there is a match and no key already found
							// or, if the end time of the key already found is before the new key end time
							// Then replace the open key with the new match
							if(match && (openKey == null ||
									openKey.getKeyEndTime().compareTo(key.getKeyEndTime()) < 0))
								openKey = key;
						}
					}
					if (openKey == null){
						Log.v(TAG, "No key found for device \"" + device.getName() + "\"");
					} else {
						Log.d(TAG, "Opening door \"" + device.getName() + "\"");

						// The pair is stored under the key's door name, and the first device found
						// for a name stays. A door shows up in the available set immediately and
						// is also kept for the set that replaces it at timeout.
						DeviceKey item = new DeviceKey(device, openKey);
						_availableLocks.putIfAbsent(openKey.getDoorName(), item);
						_scannedLocks.putIfAbsent(openKey.getDoorName(), item);
					}
				}
				Log.v(TAG, "END: onDeviceFound(" + device.getName() + ")");



			}

			@Override
			public void onDeviceConnected(LV_BluetoothLeDevice device) { }

			@Override
			public void onDeviceDisconnected(LV_BluetoothLeDevice device) { }

			@Override
			public void onDeviceServicesDiscoveredFailure(LV_BluetoothLeDevice device, int status) { }

			@Override
			public void onDoorOpenFail(LV_BluetoothLeDevice device, LV_BLEError result, int tag) {
				Log.v(TAG, "BEGIN: onDoorOpenFail()");
				Log.d(TAG, "Failed to open door with error code " + result.getCode());

				if (_callbackContext != null) {
                    JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, result);
					_callbackContext.error(response);
				}
                // TODO: Maybe upload the open audit after a failed open attempt?
				Log.v(TAG, "END: onDoorOpenFail()");
			}

			@Override
			public void onDoorOpened(LV_BluetoothLeDevice device, LV_KeyOpenRecord record) {
				Log.v(TAG, "BEGIN: onDoorOpened()");
				Log.d(TAG, "Successfully opened door " + record.getRoomName() + "(" + record.getRoomNum() + ")");


                // The caller hears of success before the open record is uploaded, and the upload
                // result never reaches the caller.
                if (_callbackContext != null) {
                    JSONObject response = ResponseFactory.CreateSuccess(ACTION_OPEN_DOOR);
                    _callbackContext.success(response);
                }

                uploadKeyOpen(record);
				// Starts the five-second window in which doorIsOpen makes scan() refuse new scans.
				_lastOpenedTime.setTime(System.currentTimeMillis());
				Log.v(TAG, "END: onDoorOpened()");
			}

			// The key's and the device's auth codes are both upper-cased, so codes differing only
			// in letter case still match.
			private boolean doesKeyMatchDevice(LV_PhoneKey key, LV_BluetoothLeDevice device) {
				return key.getAuthCode().toUpperCase().equals(device.getAuthCode().toUpperCase());
			}

			private boolean isPublicDoor(LV_BluetoothLeDevice device, LV_PhoneKey key) {
				return key.getPublicDoorId() == device.getPublicDoorID();
			}

			private boolean isAreaGate(LV_BluetoothLeDevice device, LV_PhoneKey key){
				return key.getAreaId() == device.getAreaID();
			}

			private boolean isBuildingGate(LV_BluetoothLeDevice device, LV_PhoneKey key){
				return key.getBuildingId() == device.getBuildingID();
			}

			// A floor gate needs both the building id and the floor id to match, while a building
			// gate checks the building id alone.
			private boolean isFloorGate(LV_BluetoothLeDevice device, LV_PhoneKey key){
				return key.getBuildingId() == device.getBuildingID()
						&& key.getFloorId() == device.getFloorID();
			}

			private boolean isRoom(LV_BluetoothLeDevice device, LV_PhoneKey key){
				return key.getAreaId() == device.getAreaID()
						&& key.getBuildingId() == device.getBuildingID()
						&& key.getFloorId() == device.getFloorID()
						&& key.getRoomId() == device.getRoomID();
			}

			private boolean isSuite(LV_BluetoothLeDevice device, LV_PhoneKey key){
				return key.getAreaId() == device.getAreaID()
						&& key.getBuildingId() == device.getBuildingID()
						&& key.getFloorId() == device.getFloorID()
						&& key.getRoomId() == device.getRoomID()
						&& key.getSuiteId() == device.getSuiteID();
			}

		};
        Log.v(TAG, "END: initCallback");
    }

    /**
     * Preconditions run in order: BLE support, BLE enabled, network, location, and the recent-open
     * guard. The first one that fails answers the scan callback, and no scan starts. Always
     * returns true.
     */
    private boolean scan() {
        try {
            if (!LV_BLELock.isSupportBle(_context)) {
                Log.w(TAG, "Bluetooth is not available on this device.");
                JSONObject response = ResponseFactory.CreateError(ACTION_SCAN, "Bluetooth not available.");
                this._scanCallbackContext.error(response);
            } else if (!LV_BLELock.isBleEnable(_context)) {
                Log.w(TAG, "Bluetooth is not enabled on this device.");
                JSONObject response = ResponseFactory.CreateError(ACTION_SCAN, "Bluetooth not enabled. Please enable Bluetooth.");
                this._scanCallbackContext.error(response);
            } else if (!hasNetworkAccess()) {
                Log.w(TAG, "No network access from this device");
                JSONObject response = ResponseFactory.CreateError(TljErrorCode.NoInternet, ACTION_SCAN, "No network connection available.");
                this._scanCallbackContext.error(response);
            } else if (!hasLocationService()) {
                Log.w(TAG, "No location service from this device");
                JSONObject response = ResponseFactory.CreateError(ACTION_SCAN, "Location services must be enabled.");
                this._scanCallbackContext.error(response);
            } else if (doorIsOpen()) {
                Log.w(TAG, "Skipping scan");
                JSONObject response = ResponseFactory.CreateError(ACTION_SCAN, "scan skipped");
                this._scanCallbackContext.error(response);
            } else {
                // The SDK scan starts on a worker thread after the per-scan matches are cleared;
                // results arrive through onDeviceFound and onScanTimeOut, not through this call.
                cordova.getThreadPool().execute(() -> {
					try {
						_scannedLocks.clear();
						// Start the bluetooth scanning
						_tljBleSdk.startScan();
					} catch (Exception e) {
						Log.e(TAG, "Failed to open door", e);
						JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, e);
						_scanCallbackContext.error(response);
                    }
                });
            }
        } catch (Exception ex) { }
        finally {
            Log.v(TAG, "END: scan()");
        }
        return true;
    }

	/**
	 * Passes the parsed number straight to the SDK, unlike the configured scanDuration, which is
	 * converted from seconds. Text that does not parse sets 0.
	 */
	private void setScanTimeout(String timeout){
		Log.v(TAG, "BEGIN: setScanTimeout(" + timeout + ")");
		try {
			int iTimeout = tryParseInt(timeout);
			this._tljBleSdk.setScanTimeout(iTimeout);
			JSONObject response = ResponseFactory.CreateSuccess(ACTION_SET_SCAN_TIMEOUT);
			this._callbackContext.success(response);
		} catch (Exception e) {
			Log.e(TAG, "Failed to set scan timeout to " + timeout,e);
			JSONObject response = ResponseFactory.CreateError(ACTION_SET_SCAN_TIMEOUT,e);
			this._callbackContext.error(response);
		} finally {
			Log.v(TAG, "END: setScanTimeout()");
		}
	}

	/**
	 * Repeats the device checks of scan() because the state can change during the scan; errors go
	 * to _callbackContext.
	 */
	private void openDoor() {
        Log.v(TAG, "BEGIN: openDoor()");
		if (!LV_BLELock.isSupportBle(_context)) {
			Log.w(TAG, "Bluetooth is not available on this device.");
			JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "Bluetooth not available.");
			this._callbackContext.error(response);
		} else if (!LV_BLELock.isBleEnable(_context)) {
			Log.w(TAG, "Bluetooth is not enabled on this device.");
			JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "Bluetooth not enabled. Please enable Bluetooth.");
			this._callbackContext.error(response);
		} else if (!hasNetworkAccess()) {
			Log.w(TAG, "No network access from this device");
			JSONObject response = ResponseFactory.CreateError(TljErrorCode.NoInternet, ACTION_OPEN_DOOR, "No network connection available.");
			this._callbackContext.error(response);
		} else if (!hasLocationService()) {
			Log.w(TAG, "No location service from this device");
			JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "Location services must be enabled.");
			this._callbackContext.error(response);
		} else {
			try {
                // One available lock opens without asking. Several open a chooser dialog. None
                // gives a "No door available" error.
                if (this._availableLocks.size() == 1) {
                	Map.Entry<String, DeviceKey> next = this._availableLocks.entrySet().iterator().next();
                	DeviceKey deviceKey = next.getValue();
                	this._tljBleSdk.OpenDoor(deviceKey.getDevice(), deviceKey.getKey(), this._emailAddress);
                } else if (this._availableLocks.size() > 1) {
                    roomListDialog(this._availableLocks);
                } else if (this._callbackContext != null) {
					JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "No door available.");
                    this._callbackContext.error(response);
                }
			} catch (Exception e) {
				JSONObject response = ResponseFactory.CreateError(ACTION_OPEN_DOOR, "No door available.");
				this._callbackContext.error(response);
			}
		}
        Log.v(TAG, "END: openDoor()");
	}

	/**
	 * The dialog is built on the UI thread. Its items are the door names in the map's iteration
	 * order, and the map is read when the dialog runs, not when this method is called.
	 */
	private void roomListDialog(final ConcurrentHashMap<String, DeviceKey> keys) {
        Log.v(TAG, "roomListDialog()");
        Runnable dialog = () -> {
			final AlertDialog.Builder builder = new AlertDialog.Builder(_activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_activity, android.R.layout.select_dialog_item);
            String doorName;
			for (Map.Entry<String, DeviceKey> entry : keys.entrySet()) {
				doorName = entry.getKey();
				dataAdapter.add(doorName);
			}

			// The dialog cannot be dismissed by tapping outside it, so the user either picks a
			// door, which goes to the SDK open, or presses Cancel, which sends a Cancelled error.
			builder.setTitle("Select door to open").setCancelable(false).setAdapter(dataAdapter, (dialogInterface, which) -> {
				String selectedDoor = dataAdapter.getItem(which);
				if (keys.containsKey(selectedDoor)) {
					DeviceKey lock = keys.get(selectedDoor);
					Log.v(TAG, "roomListDialog() Room " + lock.getKey().getDoorName()+ "selected");
					_tljBleSdk.OpenDoor(lock.getDevice(), lock.getKey(), _emailAddress);
				}
			}).setNegativeButton("Cancel", (dialogInterface, which) -> {
            	Log.v(TAG, "roomListDialog() Cancelled");
				dialogInterface.dismiss();
				JSONObject response = ResponseFactory.CreateResponse(TljErrorCode.Cancelled,ACTION_OPEN_DOOR, "Cancelled");
				_callbackContext.error(response);
			}).create().show();
		};
        _activity.runOnUiThread(dialog);
	}

	/**
	 * Makes a blocking service request with the configured codes. A result code of 0 stores the
	 * returned accessToken; any other result or an exception leaves the previous token and returns
	 * false.
	 */
	private boolean getAuthToken() {
        Log.v(TAG, "BEGIN: getAuthToken()");
        boolean rtn = false;
		try {
            // Make request to get auth token from service
			HashMap<String, Object> tljResponse = LV_RequestAction.authToken(
					this._companyCode, 
					this._companyLicenseCode, 
					this._buildingCode, 
					this._buildingName, 
					this._buildingKeyCode);

			int result = getResult(tljResponse);
			if (result == 0) {
                Log.v(TAG, "Successfully retrieved auth token");
				String token = (String) tljResponse.get("accessToken");
				_authToken = new TljAuthToken(token);
                rtn = true;
			} else {
                Log.e(TAG, "Failed to get auth token with error code " + result);
			}
		} catch (Exception e) {
            Log.e(TAG, "Failed to auth token", e);
		} finally {
            Log.v(TAG, "END: getAuthToken()");
        }
        return rtn;
	}

	/**
	 * Returns false when the token cannot be obtained, because validateAuthToken throws and the
	 * throw is caught below; the keys are then left unchanged.
	 */
	private boolean getKeys() {
        Log.v(TAG, "BEGIN: getKeys()");
        boolean rtn = false;
		try {
			// Ensure that we have a valid auth token
			validateAuthToken();

			// Make the request to get the door keys from the service
			HashMap<String, Object> tljResponse = LV_RequestAction.loadSDKDoorKeys(_authToken.getToken(), _emailAddress);
			int result = getResult(tljResponse);
			if (result == 0) {
                Log.d(TAG, "Successfully retrieved keys");
				// The keys are replaced, so a count of 0 leaves none loaded. The logged count
				// includes keys that are later filtered out.
				long keyCount = (long)tljResponse.get("count");
				_keys.clear();
				if (keyCount > 0) {
					List<LV_PhoneKey> keys = (List<LV_PhoneKey>)tljResponse.get("keys");
					keys = filterInactiveKeys(keys);
					_keys.addAll(keys);
				}
                Log.d(TAG, "Keys found = " + keyCount);
                rtn = true;
			} else {
                Log.e(TAG, "Failed to get door keys with error code " + result);
			}
        } catch (Exception e) {
            Log.e(TAG, "Failed to get door keys", e);
        } finally {
            Log.v(TAG, "END: getKeys()");
        }
		return rtn;
	}

	/**
	 * Filters all key records that are either not valid yet or have expired.
	 * @param keys List of keys
	 * @return List of valid keys
	 */
	private List<LV_PhoneKey> filterInactiveKeys(List<LV_PhoneKey> keys){
		// The current time is read once, so every key is judged against the same moment.
		List<LV_PhoneKey> validKeys = new ArrayList<>();
		Date now = new Date(System.currentTimeMillis());
		for(LV_PhoneKey key : keys){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
			try {
				Date start = simpleDateFormat.parse(key.getKeyStartTime());
				Date end = simpleDateFormat.parse(key.getKeyEndTime());
				// Both bounds are exclusive, and a key whose start or end time fails to parse is
				// dropped.
				if(now.after(start) && now.before(end))
					validKeys.add(key);
			} catch (ParseException e) {
				Log.e(TAG, "Failed to parse date",e);
			}

		}
		return validKeys;
	}

	/**
	 * The token is checked on the calling thread and the upload runs on a worker thread. A token
	 * failure skips the upload, and upload results are only logged.
	 */
	private void uploadKeyOpen(final LV_KeyOpenRecord keyOpenRecord) {
        Log.v(TAG, "BEGIN: uploadKeyOpen(" + keyOpenRecord.getId() + ")");
        try {
            // Ensure that we have a valid auth token
            validateAuthToken();
            final String authToken = _authToken.getToken();

            // Make open audit request to service
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Make open audit request to service
                    HashMap<String, Object> tljResponse = LV_RequestAction.addKeyOpenRecord(authToken, keyOpenRecord);
                    int result = getResult(tljResponse);
                    if (result == 0) {
                        Log.d(TAG, "Successfully uploaded key open record " + keyOpenRecord.getId());
                    } else {
                        Log.e(TAG, "Failed to upload key open record " + keyOpenRecord.getId() + " with error code " + result);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload key open record " + keyOpenRecord.getId(), e);
        } finally {
            Log.v(TAG, "END: uploadKeyOpen(" + keyOpenRecord.getId() + ")");
        }
	}

	/**
	 * Ensures that we have a valid Auth token for the TLJ service,
	 * refreshing a missing or expired token.
	 */
	private void validateAuthToken() {
		// A missing or expired token is fetched again; the SecurityException thrown when that
		// fails is caught by getKeys and uploadKeyOpen.
		if(_authToken == null || _authToken.hasExpired()){
            Log.d(TAG, "Auth token has expired, refreshing..");
			// Get auth token
			// Throwing an error here will force the current action to stop
			if(!getAuthToken()){
                Log.d(TAG, "Failed to refresh auth token");
				throw new SecurityException("Failed to get auth token");
			}
            Log.d(TAG, "Successfully refreshed auth token");
		}
	}

	/**
	 * Gets the result code from a TLJ response
	 */
	private int getResult(HashMap<String, Object> tljResponse) {
		// A result that is missing or not an Integer gives the UnknownError code, so only an
		// explicit 0 counts as success for the callers.
		int rtn = TljErrorCode.UnknownError.AsInt();
		Object oResult = tljResponse.get("result");
		if(oResult instanceof Integer) {
			rtn = (int)oResult;
		}

		return rtn;
	}

	/**
	 * Text that is not a valid integer, including null, becomes 0.
	 */
	private int tryParseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
