package mobile.app.topitup.listener;

public interface RedirectHistoryWebViewListener {

    /**
     * Called when the campaign market url contains a referrer parameter.
     *
     * @param packageName The package name of the app.
     * @param referrer    The referrer data.
     * @param marketUrl   The link to the application's detail page.
     */
    void onMarkAppDetails(String packageName, String referrer, String marketUrl);

    /**
     * Called when the campaign market url does not contain a referrer parameter.
     *
     * @param marketUrl The link to the application's detail page.
     */
    void onMarketUrlWithoutReferrer(String marketUrl);

    /**
     * Called when the campaign market url is loaded with an error.
     *
     * @param marketUrl The link to the application's detail page.
     */
    void onMarketUrlError(String marketUrl);

    /**
     * Called when the campaign market url is loaded.
     *
     * @param marketUrl The link to the first redirect.
     */
    void onMarketUrlLoaded(String marketUrl);
}
