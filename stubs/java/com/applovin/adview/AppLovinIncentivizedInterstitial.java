// Stand-in for AppLovin's rewarded video (com.applovin.adview.AppLovinIncentivizedInterstitial):
// the network has no ad to fill, so a preload finds none and no ad is ever ready to display.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public class AppLovinIncentivizedInterstitial {

    private static final String TAG = "AppLovinIncentivized";

    private String mUserIdentifier;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        mUserIdentifier = userIdentifier;
    }

    /** Loads an ad for later; with no fill the listener, if any, hears that none came. */
    public void preload(AppLovinAdLoadListener listener) {
        Log.d(TAG, "No ad to preload for user " + mUserIdentifier);
        if (listener != null) {
            listener.failedToReceiveAd(AppLovinAdLoadListener.NO_FILL);
        }
    }

    public boolean isAdReadyToDisplay() {
        return false;
    }

    /**
     * Shows the preloaded ad. There never is one, so nothing is displayed and the display listener
     * hears nothing (it is told only of ads displayed and hidden). The reward and playback
     * listeners, which the app passes as null, are not used.
     */
    public void show(Activity activity, Object rewardListener, Object videoPlaybackListener,
            AppLovinAdDisplayListener displayListener) {
        Log.w(TAG, "show() called with no ad ready to display");
    }
}
