// Stand-in for the AdColony SDK's AdColonyV4VCAd (video for virtual currency): with no ad to fill,
// show() tells the listener the attempt finished with no fill.
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {

    private static final String TAG = "AdColonyV4VCAd";

    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    /** Nothing is started (onAdColonyAdStarted is never called); the attempt ends at once. */
    public void show() {
        mNoFill = true;
        Log.d(TAG, "No ad to fill in zone " + mZoneId);
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }
}
