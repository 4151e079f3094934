/*
 * Event carrying the result of an offerwall fetch: a status string such as
 * OFFERWALL_FETCH_SUCCEEDED or OFFERWALL_FETCH_FAILED, plus the list of offers. Both fields are
 * set once in the constructor and only read afterwards.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.AdwallOffer;

public class AdwallAppsEvent {

    private String mStatus;
    private ArrayList<AdwallOffer> mOffers;
    public static final String OFFERWALL_FETCH_SUCCEEDED = "OfferwallFetchSucceded";
    public static final String OFFERWALL_FETCH_FAILED = "OfferwallFetchFailed";

    public AdwallAppsEvent(String status,ArrayList<AdwallOffer> offerList) {
        this.mStatus = status;
        this.mOffers = offerList;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<AdwallOffer> getmOffers() {
        return mOffers;
    }
}
