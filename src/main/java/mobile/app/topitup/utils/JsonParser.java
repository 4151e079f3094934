package mobile.app.topitup.utils;

import android.content.Context;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.server.utils.RequestConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's JSON into models and preferences, and the stored preferences into JSON.
 *
 * Every history event needs "id", "date" (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') and "credits", and
 * carries "status"; an ADWALL event adds "name", a TOPUP event adds "value", "currency",
 * "carrier", "country_code" and "msisdn" (the recipient). A missing required key throws
 * JSONException. The stored type is always the exact
 * Transaction.Type name, whatever case the server used.
 */
public class JsonParser {

    public static Transaction parseAdWallTransaction(JSONObject object) throws JSONException {
        return new Transaction(Transaction.Type.ADWALL.name(),
                getStatus(object),
                object.getString(RequestConstants.TRANSACTION_DATE),
                object.getString(RequestConstants.TRANSACTION_ID),
                object.optString(RequestConstants.ADWALL_OFFER_NAME, ""),
                object.getInt(RequestConstants.CREDITS));
    }

    public static Transaction parseTopupTransaction(JSONObject object) throws JSONException {
        return new Transaction(Transaction.Type.TOPUP.name(),
                getStatus(object),
                object.getString(RequestConstants.TRANSACTION_DATE),
                object.getString(RequestConstants.TRANSACTION_ID),
                object.optString(RequestConstants.TOPUP_VALUE, ""),
                object.optString(RequestConstants.MSISDN, ""),
                object.optString(RequestConstants.TOPUP_CURRENCY, ""),
                object.optString(RequestConstants.TOPUP_CARRIER, ""),
                object.optString(RequestConstants.TOPUP_COUNTRY_CODE, ""),
                object.getInt(RequestConstants.CREDITS));
    }

    public static Transaction parseFacebookLikeTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.FACEBOOK, object);
    }

    public static Transaction parseFacebookShareTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.FBINV, object);
    }

    public static Transaction parseFacebookReferrerTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.FBREF, object);
    }

    public static Transaction parseDailyRewardsTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.DAILY, object);
    }

    public static Transaction parseLoyaltyRewardsTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.LOYALTY, object);
    }

    /**
     * The server names this type "adw-tree"; it is stored as ADW_TREE.
     */
    public static Transaction parseAdwallTreeTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.ADW_TREE, object);
    }

    public static Transaction parseVideoTransaction(JSONObject object) throws JSONException {
        return parseCreditsTransaction(Transaction.Type.VIDEO, object);
    }

    /**
     * Types whose row shows only the credits earned.
     */
    private static Transaction parseCreditsTransaction(Transaction.Type type, JSONObject object) throws JSONException {
        return new Transaction(type.name(),
                getStatus(object),
                object.getString(RequestConstants.TRANSACTION_DATE),
                object.getString(RequestConstants.TRANSACTION_ID),
                object.getInt(RequestConstants.CREDITS));
    }

    /**
     * The status as the server sent it ("SUCCESS", "FAIL" or "PENDING"), empty when absent.
     */
    private static String getStatus(JSONObject object) {
        return object.optString(RequestConstants.TRANSACTION_STATUS, "");
    }

    /**
     * Applies the preferences the server keeps for the user. They come as the "preferences" value,
     * a JSON text (as posted) or an object; a response without that key is read as the
     * preferences object itself. Only the keys present are applied.
     */
    public static void parsePreferencesFromServer(Context context, JSONObject response) throws JSONException {
        JSONObject prefs = response;
        if (response.has(RequestConstants.PREFERENCES)) {
            Object value = response.get(RequestConstants.PREFERENCES);
            if (value instanceof JSONObject) {
                prefs = (JSONObject) value;
            } else {
                prefs = new JSONObject(value.toString());
            }
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        if (prefs.has(RequestConstants.NOTIFICATIONS_PREF)) {
            preferencesManager.setNotificationsEnabled(prefs.getBoolean(RequestConstants.NOTIFICATIONS_PREF));
        }
        if (prefs.has(RequestConstants.LEVEL1_PEOPLE)) {
            preferencesManager.setMultilevelLevel1People(prefs.getInt(RequestConstants.LEVEL1_PEOPLE));
        }
        if (prefs.has(RequestConstants.LEVEL2_PEOPLE)) {
            preferencesManager.setMultilevelLevel2People(prefs.getInt(RequestConstants.LEVEL2_PEOPLE));
        }
        if (prefs.has(RequestConstants.LEVEL3_PEOPLE)) {
            preferencesManager.setMultilevelLevel3People(prefs.getInt(RequestConstants.LEVEL3_PEOPLE));
        }
        if (prefs.has(RequestConstants.LEVEL1_CREDITS)) {
            preferencesManager.setMultilevelLevel1Credits(prefs.getInt(RequestConstants.LEVEL1_CREDITS));
        }
        if (prefs.has(RequestConstants.LEVEL2_CREDITS)) {
            preferencesManager.setMultilevelLevel2Credits(prefs.getInt(RequestConstants.LEVEL2_CREDITS));
        }
        if (prefs.has(RequestConstants.LEVEL3_CREDITS)) {
            preferencesManager.setMultilevelLevel3Credits(prefs.getInt(RequestConstants.LEVEL3_CREDITS));
        }
    }

    /**
     * The stored preferences the server keeps: the notifications switch and the three levels'
     * people and credits.
     */
    public static JSONObject preferenceToJson(Context context) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        JSONObject prefs = new JSONObject();
        try {
            prefs.put(RequestConstants.NOTIFICATIONS_PREF, preferencesManager.isNotificationEnabled());
            prefs.put(RequestConstants.LEVEL1_PEOPLE, preferencesManager.getMultilevelLevel1People());
            prefs.put(RequestConstants.LEVEL2_PEOPLE, preferencesManager.getMultilevelLevel2People());
            prefs.put(RequestConstants.LEVEL3_PEOPLE, preferencesManager.getMultilevelLevel3People());
            prefs.put(RequestConstants.LEVEL1_CREDITS, preferencesManager.getMultilevelLevel1Credits());
            prefs.put(RequestConstants.LEVEL2_CREDITS, preferencesManager.getMultilevelLevel2Credits());
            prefs.put(RequestConstants.LEVEL3_CREDITS, preferencesManager.getMultilevelLevel3Credits());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return prefs;
    }
}
