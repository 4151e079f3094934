package mobile.app.topitup;

/**
 * Names shared by the ad SDK's activities, views and service.
 */
final class AdConstants {
    /** Intent extra naming what the service reports; the same key AdFetcher fills with "tracking". */
    static final String EXTRA_ACTION = "type";
    static final String ACTION_OPEN_PUSH = "open";
    static final String ACTION_CLICK = "click";
    static final String ACTION_TRACKING = "tracking";

    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_TRACKING_ID = "trackingid";
    static final String EXTRA_CREATIVE_ID = "creativeid";

    /** AdActivity (push box): the URL of the ad page and the auto-hide delay in seconds (0: none). */
    static final String EXTRA_URL = "url";
    static final String EXTRA_CLOSE_DELAY = "closedelay";

    /** Action codes of AdActivity.handleAction. */
    static final String ACTION_CODE_LAUNCH_APP = "app";
    static final String ACTION_CODE_MARKET = "market";
    static final String ACTION_CODE_SMS = "sms";

    /** Opt-in choices kept by AdPrefs (the opt-out value is OptinActivity1373235031.optoutValue). */
    static final String OPTIN_VALUE = "optin";

    static final String RESUME_BROADCAST_ACTION = "mobile.app.topitup.ads.RESUME";

    static final String TEL_SCHEME = "tel:";
    static final String SMS_SCHEME = "smsto:";
    static final String MARKET_URL = "market://details?id=";

    private AdConstants() {
    }
}
