package mobile.app.topitup.listener;

public interface OfferHistoryAdapterListener {

    /**
     * Called when the share button of the view is pressed.
     *
     * @param contentUrl  The content url to be used in the share.
     * @param textMessage The text message to be used in the share.
     */
    void onShowShareDialog(String contentUrl, String textMessage);
}
