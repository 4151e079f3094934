// Stand-in for the AdColony SDK's AdColonyAd: one ad of a zone and the outcome of showing it.
// The network has no ad to fill, so an attempt to show one ends in no fill.
package com.jirbo.adcolony;

public class AdColonyAd {

    final String mZoneId;
    boolean mNoFill;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    /** True once an attempt to show this ad found no ad in its zone. */
    public boolean noFill() {
        return mNoFill;
    }
}
