// Stand-in for the Facebook app events logger (com.facebook.appevents.AppEventsLogger):
// analytics we don't rebuild; events and app activation go to the log only, nothing remote.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String mPackageName;

    private AppEventsLogger(Context context) {
        mPackageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp " + context.getPackageName());
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, mPackageName + " event " + eventName + " " + parameters);
    }
}
