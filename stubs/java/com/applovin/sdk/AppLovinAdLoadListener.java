// Stand-in for the AppLovin SDK's AppLovinAdLoadListener, the type of preload's listener (the app
// passes null): told that no ad could be loaded.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    /** AppLovin's "no fill" error code. */
    int NO_FILL = 204;

    void failedToReceiveAd(int errorCode);
}
