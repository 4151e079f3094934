/*
 * Builds Volley HTTP requests for the backend and offerwall servers and puts them on the
 * application-wide request queue. Each public method picks a URL, either from the constants
 * composed from SERVER_URL or OFFERWALL_URL or built inline, and gets a JSON body from a
 * RequestUtils helper. It then sets a 30-second, no-retry policy and passes the request to
 * addRequestToQueue. Results reach callers only through the Listener and ErrorListener they pass
 * in. Methods that return the request also hand back the queued object so callers can keep it.
 * getInstance must run first, because the parameter helpers are given the static mContext that it
 * sets.
 */
package mobile.app.topitup.server;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.server.requests.BillingPurchaseRequest;
import mobile.app.topitup.server.requests.CustomJsonObjectRequest;

import org.json.JSONObject;

import static mobile.app.topitup.server.utils.RequestUtils.getHistoryParams;
import static mobile.app.topitup.server.utils.RequestUtils.getInvitationReferrerParams;
import static mobile.app.topitup.server.utils.RequestUtils.getPostOfferWallParams;
import static mobile.app.topitup.server.utils.RequestUtils.getPostTopupParams;
import static mobile.app.topitup.server.utils.RequestUtils.getUpdateDeviceParams;
import static mobile.app.topitup.server.utils.RequestUtils.getUserInfoParams;
import static mobile.app.topitup.server.utils.RequestUtils.getValidateByFlashCallParams;
import static mobile.app.topitup.server.utils.RequestUtils.getValidateBySMSParams;

/**
 * Singleton with no per-request state; the only shared state is the static context and the static
 * instance.
 */
public class RequestManager {

    public static final String SERVER_HOSTNAME = "http://backend.example";
    // One setting, the system property "topitup.server", points both servers elsewhere (tests, runs).
    public static final String SERVER_URL = System.getProperty("topitup.server", "http://203.0.113.10");
    /**
     * With the property unset, offerwall calls and API calls go to separate hosts. With it set,
     * both share one host, so GET_OFFERWALL_APPS becomes the property value plus
     * "/campaigns/sampleapp/offers".
     */
    public static final String OFFERWALL_URL = System.getProperty("topitup.server", "http://203.0.113.20");
    /**
     * Public, and read by createAuthenticationRequest, which posts to it with a stock
     * JsonObjectRequest rather than CustomJsonObjectRequest.
     */
    public static final String AUTHENTICATE_ENDPOINT = SERVER_URL + "/auth/local/device";
    public static final String GET_OFFERWALL_APPS = OFFERWALL_URL + "/campaigns/sampleapp/offers";
    public static final String PUSH_OFFERWALL_APPS = OFFERWALL_URL + "/campaigns/sampleapp/install";

    private static final String VALIDATE_PREFIX = "/validate";
    /**
     * Composes to "/validate/by". VALIDATE_BY_SMS is therefore SERVER_URL + "/validate/by/sms",
     * while GET_SMS is SERVER_URL + "/validate/sms". Both validation paths sit outside the "/api"
     * prefix that the other server endpoints use.
     */
    private static final String VALIDATE_BY_PREFIX = VALIDATE_PREFIX + "/by";
    private static final String GCM_REGISTRATION_ENDPOINT = SERVER_URL + "/api/register/gcm";
    private static final String PARTICIPANTS_MULTILEVEL_ENDPOINT = SERVER_URL + "/api/participants";
    private static final String GET_RETENTION_APPS = SERVER_URL + "/api/retention";
    private static final String GET_FACEBOOK = SERVER_URL + "/api/facebook";
    private static final String FACEBOOK_CREDITS_ENDPOINT = SERVER_URL + "/api/facebook";
    private static final String POST_GOOGLEPLAY = SERVER_URL + "/api/purchase/googleplay";
    private static final String GET_DAILY_REWARDS_ENDPOINT = SERVER_URL + "/api/daily-rewards";
    private static final String GET_FLASHCALL = SERVER_URL + VALIDATE_PREFIX + "/flashcall";
    private static final String GET_SMS = SERVER_URL + VALIDATE_PREFIX + "/sms";
    private static final String VALIDATE_BY_FLASHCALL = SERVER_URL + VALIDATE_BY_PREFIX + "/flashcall";
    private static final String VALIDATE_BY_SMS = SERVER_URL + VALIDATE_BY_PREFIX + "/sms";
    private static final String POST_TOPUP = SERVER_URL + "/api/topup";
    /**
     * Ends with a slash so getTopupsByCountryCode can append the code directly: code "ES" yields
     * SERVER_URL + "/api/topup/ES".
     */
    private static final String GET_TOPUP = SERVER_URL + "/api/topup/";
    private static final String GET_TOPUPS = SERVER_URL + "/api/topup/countries";
    private static final String POST_ADWALL = SERVER_URL + "/api/adwall";
    private static final String GET_CREDITS = SERVER_URL + "/api/credits";
    private static final String GET_TRANSACTION_HISTORY = SERVER_URL + "/api/history";
    /**
     * Keeps its trailing slash, and updateDeviceInfo appends nothing to it, so the PUT goes to a
     * URL ending in "/api/devices/".
     */
    private static final String PUT_DEVICE_ID = SERVER_URL + "/api/devices/";
    /**
     * Used by the methods that build their URLs inline, such as SERVER_URL + API + "/referrer".
     */
    private static final String API = "/api";
    private static final String URL_PREFIX = SERVER_URL + API;
    /**
     * Milliseconds, passed as the initial timeout of every DefaultRetryPolicy built here.
     */
    private static final int TIMEOUT = 30000;//timeout 30 s
    /**
     * With zero retries and a backoff multiplier of 0.0F, each request is sent once. A timeout
     * after 30 s or any error goes straight to the caller's ErrorListener.
     */
    private static final int MAX_RETRIES = 0;
    /**
     * Instance field resolving to the runtime class's simple name; used only as the verbose log
     * tag in addRequestToQueue.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Static and overwritten on every getInstance call, so every request uses the context passed
     * most recently, not the one given when the instance was created.
     */
    private static Context mContext;
    private static RequestManager mInstance;

    /**
     * Creates the instance on the first call and returns the same one afterwards. Every call still
     * replaces mContext, even when the instance already exists.
     */
    public static RequestManager getInstance(Context pContext) {
        mContext = pContext;
        if (mInstance == null)
            mInstance = new RequestManager();
        return mInstance;
    }

    /**
     * Logs the request's string form at verbose level, then enqueues it with the same fixed tag
     * string that every request from this class shares.
     */
    private void addRequestToQueue(Request<?> pendingRequest) {
        Log.v(TAG, pendingRequest.toString());
        TopitupApplication.getInstance().addToRequestQueue(pendingRequest, "TopitupApplication.Request");
    }

    /**
     * Shared setup for the methods that return nothing. Note the argument order: the URL comes
     * last here but second in the CustomJsonObjectRequest constructor. Because no request object
     * is returned, callers of these methods cannot hold or cancel an individual request.
     */
    private void createRequest(final int pMethod, final JSONObject params, final Listener<JSONObject> responseListener, final ErrorListener errorListener, final String pUrl) {
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(pMethod, pUrl, params, responseListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));

        addRequestToQueue(request);
    }

    /**
     * POSTs the user-info body to /validate/flashcall. The token later passed to
     * validateByFlashCall goes to the separate /validate/by/flashcall endpoint.
     */
    public void getFlashCall(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        createRequest(Request.Method.POST, getUserInfoParams(mContext), responseListener, pErrorListener, GET_FLASHCALL);
    }

    public void getSms(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        createRequest(Request.Method.POST, getUserInfoParams(mContext), responseListener, pErrorListener, GET_SMS);
    }

    /**
     * The token is folded into the body by getValidateByFlashCallParams together with data drawn
     * from mContext.
     */
    public void validateByFlashCall(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String pToken) {
        createRequest(Request.Method.POST, getValidateByFlashCallParams(mContext, pToken), responseListener, pErrorListener, VALIDATE_BY_FLASHCALL);
    }

    public void validateBySMS(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String pToken) {
        createRequest(Request.Method.POST, getValidateBySMSParams(mContext, pToken), responseListener, pErrorListener, VALIDATE_BY_SMS);
    }

    /**
     * Sends a PUT whose body carries the given mnc, mcc and gcm strings, built by
     * getUpdateDeviceParams with mContext.
     */
    public void updateDeviceInfo(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String pMnc, final String pMcc, final String pGcm) {
        createRequest(Request.Method.PUT, getUpdateDeviceParams(mContext, pMnc, pMcc, pGcm), responseListener, pErrorListener, PUT_DEVICE_ID);
    }

    /**
     * GET with a null body, so no JSON payload is attached.
     */
    public void getCredits(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        createRequest(Request.Method.GET, null, responseListener, pErrorListener, GET_CREDITS);
    }

    public void postTopup(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String topupId, final String msisdn) {
        createRequest(Request.Method.POST, getPostTopupParams(topupId, msisdn), responseListener, pErrorListener, POST_TOPUP);
    }

    public void getTopupCountries(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        createRequest(Request.Method.GET, null, responseListener, pErrorListener, GET_TOPUPS);
    }

    public void getTopupsByCountryCode(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String pCode) {
        // The country code is concatenated without encoding, so whatever string is passed becomes
        // the last path segment.
        createRequest(Request.Method.GET, null, responseListener, pErrorListener, GET_TOPUP + pCode);
    }

    /**
     * Uses POST rather than GET so the start date travels in the JSON body built by
     * getHistoryParams.
     */
    public void getTransactionHistory(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String pStartDate) {
        createRequest(Request.Method.POST, getHistoryParams(pStartDate), responseListener, pErrorListener, GET_TRANSACTION_HISTORY);
    }

    /**
     * Same setup as createRequest, but the request is built inline so it can be returned after
     * being queued.
     */
    public CustomJsonObjectRequest getOfferwallApps(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, GET_OFFERWALL_APPS, getUserInfoParams(mContext), responseListener, pErrorListener);
        customJsonObjectRequest.setShouldCache(false);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * The target URL comes from the caller rather than a constant. The body is built from the
     * MarketReport by getPostOfferWallParams, which does not take mContext.
     */
    public CustomJsonObjectRequest postOfferWallApp(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, final String url, final MarketReport marketReport) {
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, url, getPostOfferWallParams(marketReport), responseListener, pErrorListener);
        customJsonObjectRequest.setShouldCache(false);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * The URL is built inline from OFFERWALL_URL, on the offerwall host rather than SERVER_URL.
     */
    public CustomJsonObjectRequest getRetentionApps(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        String url = OFFERWALL_URL + "/campaigns/sampleapp/retentions";
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, url, getUserInfoParams(mContext), responseListener, pErrorListener);
        customJsonObjectRequest.setShouldCache(false);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * Unlike the offerwall methods, this one does not call setShouldCache(false), so caching stays
     * at whatever the request class uses by default.
     */
    public CustomJsonObjectRequest getReferrerInvitation(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        String url = SERVER_URL + API + "/referrer";
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, url, getUserInfoParams(mContext), responseListener, pErrorListener);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * Despite the name, this sends a GET with a null body. The clickId is appended to the path, so
     * "abc" gives OFFERWALL_URL + "/campaigns/sampleapp/retentions/abc".
     */
    public CustomJsonObjectRequest createPostRetentionRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, String clickId) {
        String url = OFFERWALL_URL + "/campaigns/sampleapp/retentions/" + clickId;
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, pErrorListener);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * The caller's JSONObject is sent as the body as is; no RequestUtils helper is involved.
     */
    public CustomJsonObjectRequest createPostPreferencesRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, JSONObject pPreferencesObject) {
        String url = SERVER_URL + API + "/preferences";
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, url, pPreferencesObject, responseListener, pErrorListener);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * Same URL as createPostPreferencesRequest; only the method differs, and no body is sent.
     */
    public CustomJsonObjectRequest createGetPreferencesRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        String url = SERVER_URL + API + "/preferences";
        CustomJsonObjectRequest customJsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, pErrorListener);
        customJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(customJsonObjectRequest);
        return customJsonObjectRequest;
    }

    /**
     * The only request here whose listener receives a String. Data and signature go to
     * BillingPurchaseRequest, which builds the body itself.
     */
    public BillingPurchaseRequest createGooglePlayIABRequest(final Listener<String> responseListener, final ErrorListener pErrorListener, String data, String signature) {
        BillingPurchaseRequest billingRequest = new BillingPurchaseRequest(POST_GOOGLEPLAY, data, signature, responseListener, pErrorListener);
        billingRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(billingRequest);
        return billingRequest;
    }

    /**
     * Uses Volley's own JsonObjectRequest rather than CustomJsonObjectRequest, which is why the
     * return type differs from the other methods.
     */
    public JsonObjectRequest createAuthenticationRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        JsonObjectRequest authenticateRequest = new JsonObjectRequest(Request.Method.POST, AUTHENTICATE_ENDPOINT, getUserInfoParams(mContext), responseListener, pErrorListener);
        authenticateRequest.setShouldCache(false);
        authenticateRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(authenticateRequest);
        return authenticateRequest;
    }

    /**
     * POSTs the user-info body to /api/facebook, the same base path that
     * createFacebookShareCreditsRequest extends.
     */
    public CustomJsonObjectRequest createFacebookCreditsRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, FACEBOOK_CREDITS_ENDPOINT, getUserInfoParams(mContext), responseListener, pErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    public CustomJsonObjectRequest createFacebookShareCreditsRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        // The query string is fixed in the URL, so every call asks the server to confirm the
        // invitation.
        String fbEndPoint = FACEBOOK_CREDITS_ENDPOINT + "/invitation?confirm=true";
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, fbEndPoint, getUserInfoParams(mContext), responseListener, pErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * Reads from the daily-rewards endpoint with no body; createPostDailyRewardsRequest targets
     * the same URL with POST.
     */
    public CustomJsonObjectRequest createGetDailyRewardsRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, GET_DAILY_REWARDS_ENDPOINT, null, responseListener, pErrorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * POST with a null body; only the method distinguishes it from the GET request to the same
     * endpoint.
     */
    public CustomJsonObjectRequest createPostDailyRewardsRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, GET_DAILY_REWARDS_ENDPOINT, null, responseListener, pErrorListener);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * Shares getInvitationReferrerParams with createMultilevelPostDataRequest, so both send the
     * same body shape for a referrerId.
     */
    public CustomJsonObjectRequest createFacebookReferrerRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, String referrerId) {
        String fbEndPoint = SERVER_URL + API + "/facebook/invitation";
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, fbEndPoint, getInvitationReferrerParams(mContext, referrerId), responseListener, pErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * GETs /api/referrals with the user-info body. createMultilevelPostDataRequest posts to the
     * same path with the referrer body instead.
     */
    public CustomJsonObjectRequest createMultilevelGetDataRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener) {
        String referralsEndpoint = SERVER_URL + API + "/referrals";
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.GET, referralsEndpoint, getUserInfoParams(mContext), responseListener, pErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

    /**
     * Same URL as createMultilevelGetDataRequest; only the method and the body builder differ.
     */
    public CustomJsonObjectRequest createMultilevelPostDataRequest(final Listener<JSONObject> responseListener, final ErrorListener pErrorListener, String referrerId) {
        String referralsEndpoint = SERVER_URL + API + "/referrals";
        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, referralsEndpoint, getInvitationReferrerParams(mContext, referrerId), responseListener, pErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, 0.0F));
        addRequestToQueue(jsonObjectRequest);
        return jsonObjectRequest;
    }

}
