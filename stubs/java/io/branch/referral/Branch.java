// Stand-in for the Branch deep-link SDK (io.branch.referral.Branch): a session hands on the
// referring parameters of the link that opened the app (its query parameters), or none.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static final String TAG = "Branch";
    private static Branch sInstance;

    private final Context mApplicationContext;
    private JSONObject mLatestReferringParams = new JSONObject();
    private boolean mSessionOpen;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /** One instance per application (a new process, or test, starts with no session). */
    public static synchronized Branch getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != application) {
            sInstance = new Branch(application);
        }
        return sInstance;
    }

    /**
     * Opens a session for the activity. A link (data) gives its query parameters; without one an
     * open session keeps its parameters and a new session has none. The listener is called before
     * this returns.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        BranchError error = null;
        if (data != null) {
            try {
                mLatestReferringParams = queryParameters(data);
            } catch (JSONException | UnsupportedOperationException e) {
                error = new BranchError("Unreadable link " + data + ": " + e);
                mLatestReferringParams = new JSONObject();
            }
        } else if (!mSessionOpen) {
            mLatestReferringParams = new JSONObject();
        }
        mSessionOpen = true;
        Log.d(TAG, "Session for " + activity.getLocalClassName() + ": " + mLatestReferringParams);
        if (callback != null) {
            callback.onInitFinished(getLatestReferringParams(), error);
        }
        return error == null;
    }

    /** A copy of the referring parameters of the latest session (empty before any). */
    public JSONObject getLatestReferringParams() {
        try {
            return new JSONObject(mLatestReferringParams.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void closeSession() {
        mSessionOpen = false;
        Log.d(TAG, "Session closed");
    }

    private static JSONObject queryParameters(Uri data) throws JSONException {
        JSONObject params = new JSONObject();
        // Opaque links (mailto:...) have no query parameters: getQueryParameterNames throws.
        for (String name : data.getQueryParameterNames()) {
            params.put(name, data.getQueryParameter(name));
        }
        return params;
    }
}
