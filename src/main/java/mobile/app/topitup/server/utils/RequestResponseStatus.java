/*
 * Names HTTP status codes returned by the server. Several names share one value, so a check
 * against WRONG_CODE also matches TOKEN_ISSUES, since both are 401.
 */
package mobile.app.topitup.server.utils;

public class RequestResponseStatus {

    public static final int INVALID_REQUEST_PARAMETERS = 400;
    public static final int INVALID_MISSING_CODE = 400;
    public static final int INVALID_MSISDN_OR_DEVICE_ID = 400;
    public static final int INVALID_RECEIPT_DATA = 400;
    public static final int MSISDN_MISSING_NOT_MATCHING = 401;
    /**
     * CustomJsonObjectRequest treats any 401 as a token problem and re-authenticates.
     */
    public static final int TOKEN_ISSUES = 401;
    public static final int GATEWAY_TIMEOUT = 504;
    public static final int WRONG_CODE = 401;
    public static final int WRONG_CLI_PROVIDED = 401;

    /**
     * Any 403, whatever its meaning, makes CustomJsonObjectRequest set the force-update flag.
     */
    public static final int INSUFFICIENT_CREDITS = 403;
    public static final int RECEIPT_ALREADY_USED = 403;
    public static final int USER_ALREADY_REFFERED = 403;
    public static final int DEVICE_NOT_FOUND = 404;

    public static final int TOPUP_ERROR = 500;
}
