// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener: told when a zone gets or loses
// an ad (TopupOfferListPageFragment implements it; with no fill nothing ever changes).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
