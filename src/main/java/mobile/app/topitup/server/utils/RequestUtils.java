/*
 * Builds the JSON bodies for server requests. Most builders start from getUserInfoParams, which
 * adds the device ID and, when known, the phone number, and then add their own fields. Each
 * builder catches JSONException around its puts and only prints it, returning the object filled so
 * far; none returns null.
 */
package mobile.app.topitup.server.utils;

import android.content.Context;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.utils.TopitupUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {

    /**
     * A stored ID that is null or empty falls back to one computed by TopitupUtils. The fallback
     * is not written back to preferences.
     */
    public static String getDeviceId(Context context) {
        String deviceId = PreferencesManager.getInstance(context).getUserDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = TopitupUtils.getDeviceId(context);
        }
        return deviceId;
    }

    /**
     * A new object is built on each call, so callers may add fields to it freely.
     */
    public static JSONObject getUserInfoParams(Context context) {
        JSONObject requestObject = new JSONObject();
        String deviceId = getDeviceId(context);
        String msisdn = PreferencesManager.getInstance(context).getUserMsisdn();
        try {
            // With Android's org.json, putting a null value removes the key, so a null device ID
            // leaves the key out.
            requestObject.put(RequestConstants.DEVICE_ID, deviceId);
            // Null or empty numbers are left out rather than sent as an empty string.
            if (msisdn != null && !msisdn.isEmpty()) {
                requestObject.put(RequestConstants.MSISDN, msisdn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestObject;
    }

    public static JSONObject getValidateByFlashCallParams(Context context, String cli) {
        JSONObject requestObject = getUserInfoParams(context);
        try {
            requestObject.put(RequestConstants.CLI, cli);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }


    public static JSONObject getValidateBySMSParams(Context context, String code) {
        JSONObject requestObject = getUserInfoParams(context);
        try {
            requestObject.put(RequestConstants.CODE, code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }


    public static JSONObject getUpdateDeviceParams(Context context, String mnc, String mcc, String gcm) {
        JSONObject requestObject = getUserInfoParams(context);
        try {

            // Only null is checked here, so an empty string is still sent as a value.
            if (mnc != null) {
                requestObject.put(RequestConstants.MNC, mnc);
            }
            if (mcc != null) {
                requestObject.put(RequestConstants.MCC, mcc);
            }
            if (gcm != null) {
                requestObject.put(RequestConstants.GCM, gcm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }

    public static JSONObject getAdWallPostParams(Context context, int credits, String name) {
        JSONObject requestObject = new JSONObject();
        // Uses the same fallback as getDeviceId but starts from an empty object, so no phone
        // number is included.
        String deviceId = PreferencesManager.getInstance(context).getUserDeviceId();
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = TopitupUtils.getDeviceId(context);
        }
        try {
            requestObject.put(RequestConstants.DEVICE_ID, deviceId);
            requestObject.put(RequestConstants.CREDITS, credits);
            requestObject.put(RequestConstants.NAME, name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }

    public static JSONObject getPostTopupParams(String topupId, String msisdn) {
        JSONObject requestObject = new JSONObject();
        try {
            if (msisdn != null && !msisdn.isEmpty()) {
                // Each plus sign becomes "00", so "+1234" is sent as "001234".
                requestObject.put(RequestConstants.MSISDN, msisdn.replaceAll("\\+", "00"));
            }
            requestObject.put(RequestConstants.TOPUP_ID, topupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }


    public static JSONObject getHistoryParams(String startDate) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(RequestConstants.HISTORY_START_DATE, startDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }


    /**
     * Carries no device or user fields, only the three values taken from the report.
     */
    public static JSONObject getPostOfferWallParams(MarketReport report) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put(RequestConstants.ADWALL_CLICK_ID, report.getClickId());
            requestObject.put(RequestConstants.ADWALL_MARKET_URL, report.getMarketURL());
            requestObject.put(RequestConstants.ADWALL_LOAD_TIME, String.valueOf(report.getTotalTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }

    public static JSONObject getInvitationReferrerParams(Context context, String fbReferrer) {
        JSONObject requestObject = getUserInfoParams(context);
        try {
            // Added to the user info fields under the "referrer" key.
            requestObject.put(RequestConstants.REFERRER, fbReferrer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }


    public static JSONObject getPostPreferencesParams(String preferencesJson) {

        JSONObject requestObject = new JSONObject();
        try {
            // Stored as a string, so the body holds escaped text such as
            // {"preferences":"{\"notifications\":true}"} and not a nested object.
            requestObject.put(RequestConstants.PREFERENCES, preferencesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }

}
