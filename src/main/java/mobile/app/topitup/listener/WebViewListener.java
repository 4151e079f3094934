package mobile.app.topitup.listener;

public interface WebViewListener {

    /**
     * Called when the page is started to be loaded.
     */
    void onWebViewStarted();

    /**
     * Called when the offer is clicked.
     *
     * @param offerId The clicked offer id.
     */
    void onOfferClicked(String offerId);
}
