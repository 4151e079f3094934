// Stand-in for the Vungle publisher SDK (com.vungle.publisher.VunglePub): the network has no ad to
// fill, so no ad is ever playable.
package com.vungle.publisher;

import android.util.Log;

public class VunglePub {

    private static final String TAG = "VunglePub";
    private static final VunglePub sInstance = new VunglePub();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return sInstance;
    }

    public boolean isAdPlayable() {
        return false;
    }

    /** With no ad cached nothing plays. */
    public void playAd() {
        Log.w(TAG, "playAd() called with no playable ad");
    }
}
