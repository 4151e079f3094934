package mobile.app.topitup.listener;

import mobile.app.topitup.data.adwall.MarketReport;

public interface TopItUpListener {

    /**
     * Called when the adwall refresh is successful.
     */
    void onAdwallRefreshed();

    /**
     * Called when the app link is clicked.
     *
     * @param installUrl The installation url.
     * @param referrer   The referrer data.
     */
    void onAdwallClick(String installUrl, MarketReport referrer);

    /**
     * Called to get the facebook invitation.
     */
    void onfacebookGetInvitation();
}
