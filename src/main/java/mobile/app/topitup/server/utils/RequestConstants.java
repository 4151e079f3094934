/*
 * Holds the string constants shared by the request code: JSON field names for request bodies, HTTP
 * header names and parts of header values, and a referrer keyword. Some names share a value, such
 * as NAME and ADWALL_OFFER_NAME, which are both "name", so either one addresses the same JSON key.
 */
package mobile.app.topitup.server.utils;

public class RequestConstants {

    /**
     * RequestUtils sends this key only when the stored number is non-empty. For top-ups, each "+"
     * in the number is first replaced with "00".
     */
    public static final String MSISDN = "msisdn";
    // Referrer
    public static final String REFERRER = "referrer";
    public static final String REFERRER_KEYWORD = "topitapp_";

    /**
     * Its value is a JSON string stored as text, not as a nested object.
     */
    public static final String PREFERENCES = "preferences";

    // Urls
    public static final String URL = "url";

    //Credits
    public static final String CREDITS = "credits";

    // IDs
    public static final String AD_ID = "ad_id";
    /**
     * Filled from the stored device ID, or from one computed from the device when none is stored.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String TOPUP_ID = "topup_id";

    // MOBILE INFO
    public static final String MCC = "mcc";
    /**
     * Like MCC and GCM, this key is added to the device update body only when its value is
     * non-null.
     */
    public static final String MNC = "mnc";

    // Push notifications
    public static final String GCM = "gcm";

    public static final String NAME = "name";

    // Validation
    public static final String CLI = "cli";
    /**
     * CODE carries an SMS validation code and CLI a flash-call number; each is added on top of the
     * user info fields.
     */
    public static final String CODE = "code";
    //Token
    public static final String TOKEN = "token";

    // Headers
    public static final String BEARER = "Bearer ";
    /**
     * The header value is BEARER plus the stored token, and BEARER ends in a space, so a token
     * "abc" becomes "Bearer abc".
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    /**
     * Appended to the device's language code, so "de" becomes "de, en;q=0.7", an English fallback
     * at quality 0.7 under HTTP Accept-Language rules.
     */
    public static final String LANGUAGE_SUFFIX = ", en;q=0.7";


    // Topup
    public static final String LAST_SEEN = "lastseen";
    public static final String TOPUP_COUNTRY_CODE = "country_code";
    public static final String TOPUP_CARRIER = "carrier";
    public static final String TOPUP_VALUE = "value";
    public static final String TOPUP_CURRENCY = "currency";


    //AdWall
    public static final String ADWALL_OFFER_NAME = "name";
    public static final String ADWALL_FIXED = "fixed";
    public static final String ADWALL_RATIO = "ratio";
    public static final String ADWALL_LABEL = "label";
    public static final String ADWALL_CAMPAIGN = "campaign";
    public static final String ADWALL_TREE = "adw-tree";

    //AdWall Reporting
    public static final String ADWALL_CLICK_ID = "clickID";
    /**
     * Sent as the string form of a report's total time, so 1500 becomes "1500".
     */
    public static final String ADWALL_LOAD_TIME = "loadtime";
    public static final String ADWALL_UID = "uid";
    public static final String ADWALL_REGISTRATION_ID = "registrationId";
    public static final String ADWALL_COUNTRY = "country";
    public static final String ADWALL_GAID = "gaId";
    public static final String ADWALL_MARKET_URL = "marketURL";


    // Blocked
    public static final String BLOCKED_MSISDN = "blocked_msisdns";

    // History
    public static final String HISTORY_START_DATE = "since";

    // Transactions
    public static final String TRANSACTION_SUCCESS = "success";
    public static final String TRANSACTION_ID = "id";
    public static final String TRANSACTION_DATE = "date";
    public static final String TRANSACTION_TYPE = "type";
    public static final String TRANSACTION_STATUS = "status";
    public static final String TRANSACTION_EVENTS = "events";

    // Preferences
    public static final String NOTIFICATIONS_PREF = "notifications";


    public static final String LEVEL1_PEOPLE = "people1";
    public static final String LEVEL2_PEOPLE = "people2";
    public static final String LEVEL3_PEOPLE = "people3";
    public static final String LEVEL1_CREDITS = "credits1";
    public static final String LEVEL2_CREDITS = "credits2";
    public static final String LEVEL3_CREDITS = "credits3";

    // Billing
    public static final String SIGNATURE = "signature";

    // Fb referral
    public static final String FACEBOOK_REFERRER = "fbinvitation";


}
