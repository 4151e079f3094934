package mobile.app.topitup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import mobile.app.topitup.server.RequestManager;

/**
 * What the ad SDK keeps between runs: the device id it reports, the ad server's address, the
 * opt-in dialog's flag, text and the user's answer, the last push-box launch and dial extra.
 */
final class AdPrefs {
    static final String PREFS_NAME = "mobile.app.topitup.ads";
    static final String SDK_VERSION = "1373235031";

    private static final String KEY_DEVICE_ID = "deviceid";
    private static final String KEY_HOST = "host";
    private static final String KEY_SHOW_OPTIN_DIALOG = "showoptindialog";
    private static final String KEY_OPTIN_DIALOG_TEXT = "optindialogtext";
    private static final String KEY_OPTIN_CHOICE = "optinchoice";
    private static final String KEY_LAST_LAUNCH = "lastlaunch";
    private static final String KEY_DIAL_EXTRA = "dialextra";

    private AdPrefs() {
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Records the time the push box last launched one of its actions. */
    static void recordLaunch(final Context context) {
        prefs(context).edit().putLong(KEY_LAST_LAUNCH, System.currentTimeMillis()).apply();
    }

    /**
     * The parameters of every ad server request. The last entry is the timestamp; callers insert
     * their own before it.
     */
    static List<NameValuePair> getBaseParams(final Context context) {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("deviceid", getDeviceId(context)));
        params.add(new BasicNameValuePair("packagename", context.getPackageName()));
        params.add(new BasicNameValuePair("sdkversion", SDK_VERSION));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        return params;
    }

    private static synchronized String getDeviceId(final Context context) {
        final SharedPreferences prefs = prefs(context);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    static void setHost(final String host, final Context context) {
        prefs(context).edit().putString(KEY_HOST, host).apply();
    }

    /** The ad server's URL: the one it last answered, else the app server's "/ads". */
    static String getHost(final Context context) {
        return prefs(context).getString(KEY_HOST, RequestManager.SERVER_URL + "/ads");
    }

    static void setShowOptinDialog(final Context context, final boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_OPTIN_DIALOG, show).apply();
    }

    static boolean getShowOptinDialog(final Context context) {
        return prefs(context).getBoolean(KEY_SHOW_OPTIN_DIALOG, false);
    }

    static void setOptinDialogText(final Context context, final String text) {
        prefs(context).edit().putString(KEY_OPTIN_DIALOG_TEXT, text).apply();
    }

    static String getOptinDialogText(final Context context) {
        return prefs(context).getString(KEY_OPTIN_DIALOG_TEXT, "");
    }

    /** The user's answer to the opt-in dialog: AdConstants.OPTIN_VALUE or OptinActivity1373235031.optoutValue. */
    static void setOptinChoice(final Context context, final String choice) {
        prefs(context).edit().putString(KEY_OPTIN_CHOICE, choice).apply();
    }

    static String getOptinChoice(final Context context) {
        return prefs(context).getString(KEY_OPTIN_CHOICE, null);
    }

    static void setDialExtra(final Context context, final String extra) {
        prefs(context).edit().putString(KEY_DIAL_EXTRA, extra).apply();
    }

    static String getDialExtra(final Context context) {
        return prefs(context).getString(KEY_DIAL_EXTRA, null);
    }
}
