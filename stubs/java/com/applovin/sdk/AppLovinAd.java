// Stand-in for the AppLovin SDK's AppLovinAd: one loaded ad, as the display callbacks receive it.
// The stand-in network has no ad to fill, so none is ever made.
package com.applovin.sdk;

public interface AppLovinAd {
}
