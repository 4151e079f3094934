// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk): a service we don't rebuild;
// sdkInitialize only notes (once) that the SDK is initialized.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    private static boolean sInitialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (!sInitialized) {
            sInitialized = true;
            Log.d(TAG, "Initialized for " + context.getPackageName());
        }
    }
}
