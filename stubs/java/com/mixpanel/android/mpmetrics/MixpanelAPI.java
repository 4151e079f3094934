// Stand-in for the Mixpanel analytics client (com.mixpanel.android.mpmetrics.MixpanelAPI):
// one instance per project token; tracked events go to the local log only, nothing is sent.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> sInstances = new HashMap<>();

    private final String mToken;

    private MixpanelAPI(String token) {
        mToken = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = sInstances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            sInstances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        Log.d(TAG, "[" + mToken + "] " + eventName + " " + properties);
    }
}
