package mobile.app.topitup;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Reports to the ad server, off the main thread: a banner's tracking (extra
 * AdConstants.EXTRA_ACTION = "tracking" with "creativeid"), a banner click (ACTION_CLICK with
 * EXTRA_TRACKING_ID) and a push box open (ACTION_OPEN_PUSH with EXTRA_PAYLOAD; every other extra
 * of the intent goes along as a parameter).
 */
public class Service1373235031 extends IntentService {
    private static final String TAG = "Service1373235031";

    public Service1373235031() {
        super(TAG);
    }

    /** The value under key as a string; null when it is missing, null or empty. */
    static String getOptional(final JSONObject json, final String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        final String value = json.optString(key, null);
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getStringExtra(AdConstants.EXTRA_ACTION);
        final List<NameValuePair> params = AdPrefs.getBaseParams(this);
        if (AdConstants.ACTION_TRACKING.equals(action)) {
            final String creativeId = intent.getStringExtra(AdConstants.EXTRA_CREATIVE_ID);
            if (creativeId == null) {
                // Nothing was shown (no ad answered): nothing to track.
                return;
            }
            addParam(params, "action", AdConstants.ACTION_TRACKING);
            addParam(params, "creativeid", creativeId);
        } else if (AdConstants.ACTION_CLICK.equals(action)) {
            final String trackingId = intent.getStringExtra(AdConstants.EXTRA_TRACKING_ID);
            if (trackingId == null) {
                return;
            }
            addParam(params, "action", AdConstants.ACTION_CLICK);
            addParam(params, "trackingid", trackingId);
        } else if (AdConstants.ACTION_OPEN_PUSH.equals(action)) {
            addParam(params, "action", AdConstants.ACTION_OPEN_PUSH);
            addParam(params, "payload", intent.getStringExtra(AdConstants.EXTRA_PAYLOAD));
            final Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                if (AdConstants.EXTRA_ACTION.equals(key) || AdConstants.EXTRA_PAYLOAD.equals(key)
                        || "action".equals(key)) {
                    continue;
                }
                final Object value = extras.get(key);
                if (value != null) {
                    addParam(params, key, String.valueOf(value));
                }
            }
        } else {
            Log.w(TAG, "unknown action " + action);
            return;
        }

        final HttpEntity response = AdHttpHelper.request(params, this);
        if (response == null) {
            Log.w(TAG, action + " not reported");
            return;
        }
        try {
            Log.d(TAG, action + " reported: " + EntityUtils.toString(response, "UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "unreadable answer to " + action, e);
        }
    }

    /** Adds a parameter before the last base parameter (the timestamp); null values are left out. */
    private static void addParam(final List<NameValuePair> params, final String name, final String value) {
        if (value != null) {
            params.add(params.size() - 1, new BasicNameValuePair(name, value));
        }
    }
}
