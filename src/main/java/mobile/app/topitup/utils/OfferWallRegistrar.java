package mobile.app.topitup.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.OnGcmRegisteredListener;

/**
 * Obtains the device's push registration id and keeps it, together with the version code of the
 * app that obtained it, in PreferencesManager. The listener hears the outcome on the main thread.
 */
public class OfferWallRegistrar {

    private static final String TAG = "OfferWallRegistrar";

    private final Context mContext;
    private OnGcmRegisteredListener mListener;

    public OfferWallRegistrar(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnRegisteredListener(OnGcmRegisteredListener listener) {
        mListener = listener;
    }

    /**
     * Returns the stored registration id, or null when there is none or when it was obtained by
     * another version of the app (an id is not guaranteed to survive an update).
     */
    public String getRegistrationId() {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(mContext);
        String registrationId = preferencesManager.getGcmRegistrationId();
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return null;
        }
        if (preferencesManager.getGcmAppVersion() != getAppVersionCode()) {
            Log.i(TAG, "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * Registers with the sender off the main thread, stores the id and marks it pending until the
     * server has it, then calls the listener on the main thread.
     */
    public void registerInBackground(final String senderId) {
        new AsyncTask<Void, Void, String>() {

            private Exception mError;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(mContext).register(senderId);
                    storeRegistrationId(registrationId);
                    return registrationId;
                } catch (IOException e) {
                    Log.e(TAG, "Registration failed: " + e.getMessage());
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (mListener == null) {
                    return;
                }
                if (mError != null) {
                    mListener.OnGcmRegistrationError(mError);
                } else {
                    mListener.OnGcmRegistered(registrationId);
                }
            }
        }.execute();
    }

    private void storeRegistrationId(String registrationId) {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(mContext);
        preferencesManager.setGcmRegistrationId(registrationId);
        preferencesManager.setGcmAppVersion(getAppVersionCode());
        preferencesManager.setGcmRegistrationPending(true);
    }

    private int getAppVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
