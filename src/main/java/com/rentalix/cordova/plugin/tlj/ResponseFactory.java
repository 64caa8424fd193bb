/*
 * Builds the JSON objects returned to callers, each with a numeric code, the action name and a
 * message. Every public factory logs the outcome and then hands off to the private CreateResponse,
 * which fills the three properties through addProperty. Errors reported by the BLE layer go
 * through two lookup maps keyed by LV_BLEError codes: one gives a readable message, the other the
 * TljErrorCode placed in the code field. Codes found in neither map fall back to "Unknown error"
 * and UnknownError.
 */
package com.rentalix.cordova.plugin.tlj;

import android.util.Log;

import com.galvovel.ndk_sc.ble.LV_BLEError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseFactory
{
    public static final String TAG = "TLJ";

    private static final String KEY_CODE = "code";
    private static final String KEY_ACTION = "action";
    private static final String KEY_MESSAGE = "message";
    /**
     * Built once at class load with double-brace initialization, which creates an anonymous
     * HashMap subclass; nothing in this class adds to or changes the entries afterwards.
     */
    private static final Map<Integer, String> errorMessageMap = new HashMap<Integer, String>()
    {{
        put(LV_BLEError.SCAN_TIMEOUT.getCode(), "scan timeout");
        put(LV_BLEError.CONNECT_FAILURE.getCode(), "connect device failure");
        put(LV_BLEError.CONNECT_TIMEOUT.getCode(), "connect time out");
        put(LV_BLEError.DISCOVER_SERVICES_FAILURE.getCode(), "discover ble device services failure");
        put(LV_BLEError.GET_SERVICE_ERROR.getCode(), "got ble device services failure");
        put(LV_BLEError.GET_CHARACTERISTIC_ERROR.getCode(), "got ble device characteristic failure");
        put(LV_BLEError.ENABLE_NOTIFY_ERORR.getCode(), "enable ble device notification failure");
        put(LV_BLEError.WRITER_CHARACTERISTIC_ERROR.getCode(), "write ble device characteristic failure");
        put(LV_BLEError.COMMUNICATION_TIMEOUTS.getCode(), "communication timeout");
        put(LV_BLEError.REV_MESSAGE_ERROR.getCode(), "the message revice from ble device is incorrect");

        put(LV_BLEError.KEY_DOUBLELOCK.getCode(), "Unfortunately the Deadbolt is applied from the inside");
        put(LV_BLEError.KEY_TIME_ERROR.getCode(), "Unfortunately your key has expired");
        put(LV_BLEError.KEY_ROOM_ERROR.getCode(), "Unfortunately your key is for a different door");
        put(LV_BLEError.KEY_REPLACE_ERROR.getCode(), "Unfortunately your key has been replaced, seek assistance");
        put(LV_BLEError.KEY_FORBIDDEN_ERROR.getCode(), "Unfortunately the door is in Forbidden mode");
        put(LV_BLEError.KEY_OTHER_ERROR.getCode(), "Unfortunately there has been an unknown error, seek assistance");
    }};
    /**
     * Only SCAN_TIMEOUT maps to Timeout and only KEY_OTHER_ERROR maps to UnknownError; every other
     * listed error, including the key rejections, collapses to BlueToothGeneral, so callers must
     * read the message to tell those apart.
     */
    private static final Map<Integer, TljErrorCode> errorCodeMap = new HashMap<Integer, TljErrorCode>()
    {{
        put(LV_BLEError.SCAN_TIMEOUT.getCode(), TljErrorCode.Timeout);
        put(LV_BLEError.CONNECT_FAILURE.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.CONNECT_TIMEOUT.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.DISCOVER_SERVICES_FAILURE.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.GET_SERVICE_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.GET_CHARACTERISTIC_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.ENABLE_NOTIFY_ERORR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.WRITER_CHARACTERISTIC_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.COMMUNICATION_TIMEOUTS.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.REV_MESSAGE_ERROR.getCode(), TljErrorCode.BlueToothGeneral);

        put(LV_BLEError.KEY_DOUBLELOCK.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.KEY_TIME_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.KEY_ROOM_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.KEY_REPLACE_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.KEY_FORBIDDEN_ERROR.getCode(), TljErrorCode.BlueToothGeneral);
        put(LV_BLEError.KEY_OTHER_ERROR.getCode(), TljErrorCode.UnknownError);
    }};

    public static JSONObject CreateSuccess(String action)
    {
        Log.d(TAG, "[" + action + "] Succeeded");

        // Success carries OK (0) and an empty message rather than null, so the message property is
        // always a string here.
        return CreateResponse(TljErrorCode.OK.AsInt(), action, "");
    }

    public static JSONObject CreateSuccess(String action, String message)
    {
        Log.d(TAG, "[" + action + "] Succeeded with message '" + message + "'");

        return CreateResponse(TljErrorCode.OK.AsInt(), action, message);
    }

    public static JSONObject CreateError(String action, LV_BLEError error)
    {
        // Example: SCAN_TIMEOUT gives the message "scan timeout" and the code Timeout (40),
        // producing {"code":40,"action":action,"message":"scan timeout"}.
        String errorMessage = getErrorMessage(error.getCode());
        int errorCode = getCommonErrorCode(error.getCode());

        Log.e(TAG, "[" + action + "] Failed with code '" + errorCode + "' and message '" + errorMessage + "'");

        return CreateResponse(errorCode, action, errorMessage);
    }

    public static JSONObject CreateError(String action, Exception e)
    {
        Log.e(TAG, "[" + action + "] Failed with an exception", e);

        // getMessage may return null; addProperty then stores JSON null, so the message key is
        // still present in the response.
        return CreateResponse(TljErrorCode.UnknownError.AsInt(), action, e.getMessage());
    }

    /**
     * Every plain-string failure is reported under UnknownError; use the TljErrorCode overload
     * below to choose another code.
     */
    public static JSONObject CreateError(String action, String errorMessage)
    {
        Log.e(TAG, "[" + action + "] Failed with message \"" + errorMessage + "\"");

        return CreateResponse(TljErrorCode.UnknownError.AsInt(), action, errorMessage);
    }

    public static JSONObject CreateError(TljErrorCode errorCode, String action, String errorMessage)
    {
        Log.e(TAG, "[" + action + "] Failed with code '" + errorCode.AsInt() + "' and message '" + errorMessage + "'");

        return CreateResponse(errorCode.AsInt(), action, errorMessage);
    }

    public static JSONObject CreateResponse(TljErrorCode responseCode, String action, String message)
    {
        // Logs at error level whatever the code is, including OK.
        Log.e(TAG, "[" + action + "] responding code '" + responseCode.AsInt() + "' and message '" + message + "'");

        return CreateResponse(responseCode.AsInt(), action, message);
    }

    private static JSONObject CreateResponse(int errorCode, String action, String message)
    {
        JSONObject obj = new JSONObject();
        addProperty(obj, ResponseFactory.KEY_CODE, errorCode);
        addProperty(obj, ResponseFactory.KEY_ACTION, action);
        addProperty(obj, ResponseFactory.KEY_MESSAGE, message);

        return obj;
    }

    private static String getErrorMessage(int errorCode)
    {
        // The int code is autoboxed to an Integer, which matches the Integer keys stored by the
        // maps.
        if (errorMessageMap.containsKey(errorCode))
            return errorMessageMap.get(errorCode);

        return "Unknown error";
    }

    private static int getCommonErrorCode(int errorCode)
    {
        // Starts from UnknownError so any code absent from errorCodeMap returns 9999.
        TljErrorCode result = TljErrorCode.UnknownError;
        if (errorCodeMap.containsKey(errorCode))
            result = errorCodeMap.get(errorCode);

        return result.AsInt();
    }

    private static void addProperty(JSONObject json, String key, Object value)
    {
        try
        {
            // JSONObject.put with a null value removes the key instead of storing it, so null is
            // replaced by JSONObject.NULL to keep all three keys in every response.
            if (value == null)
                json.put(key, JSONObject.NULL);
            else
                json.put(key, value);
        }
        catch (JSONException e)
        {
            // Doesn't happen for this usage...
        }
    }
}
