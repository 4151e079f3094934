/*
 * Runs as a bound Android service that turns client calls into server requests through
 * RequestManager, or into a flash-call check through the Sinch verification SDK, and reports each
 * outcome to the app through the default EventBus and stored preferences. A client binds, gets the
 * instance from LocalBinder and then calls a public method; apart from the flash-call check, each
 * hands RequestManager a freshly built Volley success listener and error listener. Those listeners
 * parse the JSON reply, write results into PreferencesManager or the local transaction database,
 * and post a typed event whose string tag names the outcome. onBind sets the preferences and
 * request managers, so binding has to happen before any public method is called. The event fields
 * only hold the last event of each kind and are overwritten on every post.
 */
package mobile.app.topitup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.IncorrectCodeException;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.Events.DailyRewardsEvent;
import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.Events.RetentionEvent;
import mobile.app.topitup.Events.TopUpOffersEvent;
import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;
import mobile.app.topitup.data.model.AdwallOffer;
import mobile.app.topitup.data.model.DailyReward;
import mobile.app.topitup.data.model.MultilevelData;
import mobile.app.topitup.data.model.Retention;
import mobile.app.topitup.data.model.RetentionDay;
import mobile.app.topitup.data.model.TopUpOffer;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.server.utils.RequestResponseStatus;
import mobile.app.topitup.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service reached through local binding only; results leave it as EventBus posts, never as return
 * values, so callers must subscribe to the matching event class to learn how a request ended.
 */
public class RequestsHandlingService extends Service{

    /**
     * Single binder instance handed to every client that binds, so all clients share this one
     * service object and its fields.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Application context, PreferencesManager and RequestManager are null until onBind runs; any
     * public method called on a started but unbound service would dereference null.
     */
    private Context mContext;
    private PreferencesManager mPreferencesManager;
    private RequestManager mRequestManager;

    //event handling
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Holders for the last event posted of each kind; a listener overwrites the field and then
     * posts it, so the value is only meaningful just after a post.
     */
    private UserVerificationEvent mUserVerificationEvent = null;
    private TopUpOffersEvent mOffersEvent = null;
    private MainActivityEvent mMainActivityEvent = null;
    private DailyRewardsEvent mDailyRewardEvent = null;
    private AdwallAppsEvent mAdwallAppsEvent = null;
    private RetentionEvent mRetentionEvent = null;
    private MultilevelEvent mMultilevelEvent = null;

    /**
     * Returns the enclosing service itself, which lets a client in the same process call the
     * public request methods directly.
     */
    public class LocalBinder extends Binder {
        public RequestsHandlingService getService() {
            return RequestsHandlingService.this;
        }
    }

    /**
     * Sets the shared context and the two manager singletons before returning the binder, so they
     * are ready by the time a client receives the service through LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mContext = getApplicationContext();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRequestManager = RequestManager.getInstance(mContext);
        return mBinder;
    }

    /**
     * On teardown, drops any requests still queued under the tag "TopitupApplication.Request" so
     * their listeners do not fire against a destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TopitupApplication.getInstance().cancelPendingRequests("TopitupApplication.Request");
    }


    ///////////////////////////////////////////// VERIFICATION LISTENER //////////////////////////////////////////////////////
    /********************************************************************
     * Verification listener necessary for sinch sdk communication
     */

    private VerificationListener mVerificationListener = new VerificationListener() {
        // SDK callback once the flash call has been started; the posted event uses the same
        // "FlashCallPending" tag as the server-driven flow, so subscribers treat both paths alike.
        @Override
        public void onInitiated() {
            mEventBus.post(new UserVerificationEvent("FlashCallPending"));
        }

        @Override
        public void onInitiationFailed(Exception e) {
            // Posts the failure tag directly without going through sendFlashCallFailEvent, so the
            // stored registration-flash-call-failed flag is not changed on this path.
            mEventBus.post(new UserVerificationEvent("FlashCallFailure"));

            if (e instanceof InvalidInputException) {

            } else if (e instanceof ServiceErrorException) {

            } else {

            }
        }

        @Override
        public void onVerified() {
            // Success from the SDK posts the shared tag but, unlike sendFlashCallSuccessEvent,
            // leaves the stored failure flag as it was.
            mEventBus.post(new UserVerificationEvent("FlashCallSuccess"));
        }

        @Override
        public void onVerificationFailed(Exception e) {
            // Any verification failure, whatever the exception type, posts the same
            // "FlashCallFailure" tag, so subscribers cannot tell the causes apart.
            mEventBus.post(new UserVerificationEvent("FlashCallFailure"));

            if (e instanceof InvalidInputException) {

            } else if (e instanceof CodeInterceptionException) {

            } else if (e instanceof IncorrectCodeException) {

            } else if (e instanceof ServiceErrorException) {

            } else {

            }
        }
    };

    ///////////////////////////////////////////// PUBLIC METHODS //////////////////////////////////////////////////////
    /********************************************************************
     * Public methods necessary for communication between client and service
     */

    public void initFlashCallVerification() {
        // Builds the SDK config around the application context rather than the service itself.
        Config config = SinchVerification.config().applicationKey("YOUR_SINCH_APPLICATION_KEY").context(getApplicationContext()).build();
        // The number and device id come from stored preferences, so they must be saved before this
        // call; mVerificationListener receives every SDK outcome and converts it into an event.
        Verification verification = SinchVerification.createFlashCallVerification(config, mPreferencesManager.getUserMsisdn(), mPreferencesManager.getUserDeviceId(), mVerificationListener);
        // Starts the check asynchronously; the result arrives later through the listener
        // callbacks, not through this method.
        verification.initiate();
    }

    public void getFlashCall() {
        // The pending flag is raised before the request goes out; only the error listener clears
        // it, and the success listener leaves it set while the call is awaited.
        mPreferencesManager.setFlashCallPending(true);
        mRequestManager.getFlashCall(createGetFlashCallSuccessListener(), createGetFlashCallErrorListener());
    }

    public void getSms() {
        mRequestManager.getSms(createGetSmsSuccessListener(), createGetSmsErrorListener());
    }

    /**
     * The caller-line identifier is forwarded unchanged; the reply is reported as FlashCallSuccess
     * or FlashCallFailure through the send helpers, which also update the stored failure flag.
     */
    public void validateByFlashCall(String cli) {
        mRequestManager.validateByFlashCall(createValidateByFlashCallSuccessListener(), createValidateByFlashCallErrorListener(), cli);
    }

    /**
     * The entered code goes to the server; a token in the reply registers the user (see
     * createValidateBySmsSuccessListener).
     */
    public void validateBySMS(String code) {
        mRequestManager.validateBySMS(createValidateBySmsSuccessListener(), createValidateBySmsErrorListener(), code);
    }

    /**
     * Network codes and the push token are sent together; the outcome toggles the pending and sent
     * flags for the push registration.
     */
    public void updateDeviceInfo(String mnc, String mcc, String gcm) {
        mRequestManager.updateDeviceInfo(createUpdateDeviceInfoSuccesListener(), createUpdateDeviceInfoErrorListener(), mnc, mcc, gcm);
    }

    /**
     * The reply's "credits" value is stored in preferences before MainActivityEvent
     * "CreditsUpdated" is posted, so subscribers can read the new balance from preferences.
     */
    public void getCredits() {
        mRequestManager.getCredits(createGetCreditsSuccessListener(), createGetCreditsErrorListener());
    }

    /**
     * Only specific failure status codes produce an event; see createPostTopupErrorListener.
     */
    public void postTopup(String topupId, String msisdn) {
        mRequestManager.postTopup(createPostTopupSuccessListener(), createPostTopupErrorListener(), topupId, msisdn);
    }

    public void getDailyRewards() {
        mRequestManager.createGetDailyRewardsRequest(createGetDailyRewardsSuccessListener(), createGetDailyRewardsErrorListener());
    }

    public void postDailyRewards() {
        mRequestManager.createPostDailyRewardsRequest(createPostDailyRewardsSuccessListener(), createPostDailyRewardsErrorListener());
    }

    public void getTopupCountries() {
        mRequestManager.getTopupCountries(getTopupCountriesSuccessListener(), getTopupCountriesErrorListener());
    }

    /**
     * Reply becomes a list of TopUpOffer objects posted in a TopUpOffersEvent tagged
     * "OperatorSuccess", or "OperatorFailure" with a null list.
     */
    public void getTopupsByCountryCode(String countryCode) {
        mRequestManager.getTopupsByCountryCode(getTopupsByCountryCodeSuccessListener(), getTopupsByCountryCodeErrorListener(), countryCode);
    }

    /**
     * The reply is written straight into the local database and no event is posted, so screens
     * must read the transactions from the database afterwards.
     */
    public void getTransactionHistory(String startDate) {
        mRequestManager.getTransactionHistory(createGetTransactionHistorySuccessListener(), createGetTransactionHistoryErrorListener(), startDate);
    }

    public void getRetentionApps() {
        mRequestManager.getRetentionApps(createGetRetentionAppsSuccessListener(), createGetRetentionAppsErrorListener());
    }

    public void getReferrerInvitation() {
        mRequestManager.getReferrerInvitation(createGetReferrerInvitationSuccessListener(), createGetReferrerInvitationErrorListener());
    }

    /**
     * The click id identifies which retention entry is being reported.
     */
    public void postRetentionApp(String clickId) {
        mRequestManager.createPostRetentionRequest(createPostRetentionAppsSuccessListener(), createPostRetentionAppsErrorListener(), clickId);
    }

    public void getOfferwallApps() {
        mRequestManager.getOfferwallApps(createGetOfferwallAppsSuccessListener(), createGetOfferwallAppsErrorListener());
    }

    public void postPreferences(JSONObject object) {
        mRequestManager.createPostPreferencesRequest(createPostPreferencesSuccessListener(), createPostPreferencesErrorListener(), object);
    }

    public void getPreferences() {
        mRequestManager.createGetPreferencesRequest(createGetPreferencesSuccessListener(), createGetPreferencesErrorListener());
    }

    /**
     * The market report and target url go to the server along with the listener pair.
     */
    public void postOfferwallApp(String url, MarketReport report) {
        mRequestManager.postOfferWallApp(createPostOfferwallAppSuccessListener(), createPostOfferwallAppErrorListener(), url, report);
    }

    /**
     * A 401 reply starts the registration flow, while a token in the reply marks the user as
     * already registered.
     */
    public void createAuthenticationRequest() {
        mRequestManager.createAuthenticationRequest(createAuthSuccessListener(),createAuthErrorListener());
    }

    public void createFacebookLikeCreditRequest() {
        mRequestManager.createFacebookCreditsRequest(createFacebookCreditsSuccessListener(),createFacebookCreditsErrorListener());
    }

    public void createFacebookShareCreditRequest() {
        mRequestManager.createFacebookShareCreditsRequest(createFacebookShareCreditsSuccessListener(),createFacebookShareCreditsErrorListener());
    }

    public void createFacebookReffererRequest() {
        // The stored install referrer is sent as the request parameter; whatever preferences
        // return, including an empty value, is passed through unchanged.
        mRequestManager.createFacebookReferrerRequest(createFbReffererSuccessListner(),createFbReferrerErrorListener(),mPreferencesManager.getInstallReferrer());
    }

    public void createMultilevelGetDataRequest() {
        mRequestManager.createMultilevelGetDataRequest(createMultilevelGetSuccessListener(),createMultilevelGetErrorListener());
    }

    public void createMultilevelPostDataRequest() {
        // Uses the same stored install referrer as the Facebook referrer request.
        mRequestManager.createMultilevelPostDataRequest(createMultilevelPostSuccessListener(),createMultilevelPostErrorListener(),mPreferencesManager.getInstallReferrer());
    }


    ///////////////////////////////////////////// PRIVATE METHODS //////////////////////////////////////////////////////
    /********************************************************************
     * Private methods used for sending information of different operation outcomes to the activities
     */

    private void sendStartRegistrationFlowEvent() {
        // Tells subscribers that no valid account exists and registration must begin.
        mUserVerificationEvent = new UserVerificationEvent("StartUserRegistration");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendUserAlreadyRegisteredEvent() {
        mUserVerificationEvent = new UserVerificationEvent("UserAlreadyRegistered");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendGcmRegistrationCompleteEvent() {
        mUserVerificationEvent = new UserVerificationEvent("GcmRegistrationComplete");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallPendingEvent() {
        mUserVerificationEvent = new UserVerificationEvent("FlashCallPending");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallFailEvent() {
        // Sets the failure flag before posting, so a subscriber reading preferences in its handler
        // already sees the failure.
        mPreferencesManager.setRegistrationFlashcallFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("FlashCallFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallSuccessEvent() {
        // Clears the flag set by a previous failure, so the stored value always reflects the
        // latest server outcome of the flash-call flow.
        mPreferencesManager.setRegistrationFlashcallFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("FlashCallSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsFailEvent() {
        // Same ordering as the flash-call helpers: the preference is written first, then the event
        // is posted.
        mPreferencesManager.setRegistrationSmsFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("SmsFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsSuccessEvent() {
        // Clears any earlier SMS failure so later screens do not see a stale failure.
        mPreferencesManager.setRegistrationSmsFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("SmsSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendCreditsUpdatedEvent() {
        // The credit value itself travels through preferences, not through the event.
        mMainActivityEvent = new MainActivityEvent("CreditsUpdated");
        mEventBus.post(mMainActivityEvent);
    }

    ///////////////////////////////////////////// RESPONSE LISTENERS //////////////////////////////////////////////////////
    /********************************************************************
     * Response listeners used by requests to trigger service actions or to send event to activities
     */

    private Response.Listener<JSONObject> createFbReffererSuccessListner() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }

        };
    }

    /**
     * Only a timeout with no HTTP reply shows a toast; HTTP errors are read but cause no action.
     */
    private Response.ErrorListener createFbReferrerErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null network response means no HTTP reply arrived at all, such as a timeout or
                // lost connection.
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                } else {
                    // The class is compared exactly, so only TimeoutError itself triggers the
                    // toast and other connection failures stay silent.
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

    }

    /**
     * Success counts only when the reply carries a "token"; without it nothing is stored and no
     * event is posted, so subscribers keep waiting.
     */
    private Response.Listener<JSONObject> createAuthSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.has("token")) {
                    try {
                        // The token is stored before the registered flag and the event, so
                        // subscribers handling UserAlreadyRegistered can use it at once.
                        mPreferencesManager.setAuthToken(response.getString("token"));
                        mPreferencesManager.setUserRegistered(true);
                        sendUserAlreadyRegisteredEvent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Treats status 401 as "not registered yet" and starts registration; any other HTTP status is
     * ignored, and a timeout only shows the no-connection toast.
     */
    private Response.ErrorListener createAuthErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            sendStartRegistrationFlowEvent();
                            break;
                    }
                } else {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> createGetFlashCallSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A successful reply means the server has started the call, so subscribers move to
                // the waiting state.
                sendFlashCallPendingEvent();
            }
        };
    }

    private Response.ErrorListener createGetFlashCallErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the pending flag set by getFlashCall so the app does not keep waiting for
                // a call that will not come.
                mPreferencesManager.setFlashCallPending(false);
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                    }
                }
                // Failure is reported for every error, with or without an HTTP status, and also
                // sets the stored failure flag.
                sendFlashCallFailEvent();
            }
        };
    }

    private Response.Listener<JSONObject> createValidateByFlashCallSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Any successful reply counts as validated; the body is not read.
                sendFlashCallSuccessEvent();
            }
        };
    }

    private Response.ErrorListener createValidateByFlashCallErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                    }
                }
                // Every validation error, with or without an HTTP status, ends as
                // FlashCallFailure.
                sendFlashCallFailEvent();
            }
        };
    }

    private Response.Listener<JSONObject> createGetSmsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener createGetSmsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                    }
                }
            }
        };
    }

    /**
     * Stores the token and sets the registered flag only when "token" is present, but posts
     * SmsSuccess in every case, so a reply without a token still reports success while leaving the
     * user unregistered.
     */
    private Response.Listener<JSONObject> createValidateBySmsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (response.has("token")) {
                    try {
                        mPreferencesManager.setAuthToken(response.getString("token"));
                        mPreferencesManager.setUserRegistered(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendSmsSuccessEvent();
            }
        };
    }

    private Response.ErrorListener createValidateBySmsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                    }
                }
                // Every error, including timeouts without an HTTP reply, marks the SMS step failed
                // and posts SmsFailure.
                sendSmsFailEvent();
            }
        };
    }

    private Response.Listener<JSONObject> createUpdateDeviceInfoSuccesListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Marks the push token as delivered and no longer pending before posting
                // GcmRegistrationComplete, so subscribers see consistent flags.
                PreferencesManager.getInstance(mContext).setGcmRegistrationPending(false);
                PreferencesManager.getInstance(mContext).setGcmSent(true);
                sendGcmRegistrationCompleteEvent();
            }
        };
    }

    private Response.ErrorListener createUpdateDeviceInfoErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The update stays pending, so the push token is sent again.
                PreferencesManager.getInstance(mContext).setGcmRegistrationPending(true);
                // Cleared together with the pending flag being raised, so the two flags always
                // hold opposite values after an outcome.
                PreferencesManager.getInstance(mContext).setGcmSent(false);
            }
        };
    }

    private Response.Listener<JSONObject> createGetCreditsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // With no "credits" key nothing is stored and no event is posted; a value that
                // cannot be read as an int throws JSONException before storing, so the old balance
                // stays, e.g. {"credits":120} stores 120 and posts CreditsUpdated.
                if (response.has("credits")) {
                    try {
                        mPreferencesManager.setUserCredits(response.getInt("credits"));
                        sendCreditsUpdatedEvent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Response.ErrorListener createGetCreditsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private Response.Listener<JSONObject> createPostTopupSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The success event carries no offer list; subscribers only need the tag.
                mOffersEvent = new TopUpOffersEvent("TopupPostSuccess", null);
                mEventBus.post(mOffersEvent);
            }
        };
    }

    private Response.ErrorListener createPostTopupErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only two known status codes map to events, the not-enough-credits and the
                // top-up-error tags; any other status, or an error with no HTTP reply, posts
                // nothing.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {

                        case RequestResponseStatus.INSUFFICIENT_CREDITS:
                            mOffersEvent = new TopUpOffersEvent("TopupPostFailureNotEnoughCredits", null);
                            mEventBus.post(mOffersEvent);
                            break;

                        case RequestResponseStatus.TOPUP_ERROR:
                            mOffersEvent = new TopUpOffersEvent("TopupPostFailureTopupError", null);
                            mEventBus.post(mOffersEvent);
                            break;
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> getTopupCountriesSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener getTopupCountriesErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                }
            }
        };
    }

    private Response.Listener<JSONObject> getTopupsByCountryCodeSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Builds the whole list before building an event, so a single bad entry yields
                // OperatorFailure with a null list rather than a partial list; e.g. three offers
                // where the second lacks "credits" post only the failure.
                ArrayList<TopUpOffer> mTopUpOffers = new ArrayList<>();
                try {
                    JSONArray response_topups = response.getJSONArray("topups");
                    for (int i = 0; i < response_topups.length(); i++) {
                        JSONObject offerJson = response_topups.getJSONObject(i);
                        TopUpOffer offer = new TopUpOffer();
                        offer.id = offerJson.getString("id");
                        offer.carrier = offerJson.getString("carrier");
                        offer.countryCode = offerJson.getString("country_code");
                        offer.value = offerJson.getString("value");
                        offer.currency = offerJson.getString("currency");
                        // Credits are read as an int while value and currency stay strings as sent
                        // by the server.
                        offer.credits = offerJson.getInt("credits");
                        mTopUpOffers.add(offer);
                    }
                    mOffersEvent = new TopUpOffersEvent("OperatorSuccess", mTopUpOffers);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mOffersEvent = new TopUpOffersEvent("OperatorFailure", null);
                }
                // Posted from outside the try so exactly one event, success or failure, goes out
                // per reply.
                mEventBus.post(mOffersEvent);
            }
        };
    }

    private Response.ErrorListener getTopupsByCountryCodeErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is posted only when the server answered with a status; a timeout or lost
                // connection posts nothing, and subscribers get no outcome.
                if (error.networkResponse != null) {
                    mOffersEvent = new TopUpOffersEvent("OperatorFailure", null);
                    mEventBus.post(mOffersEvent);
                }
            }
        };
    }

    private Response.Listener<JSONObject> createGetTransactionHistorySuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Any malformed entry throws out of the loop, so nothing from this reply is
                // inserted, not even entries parsed before it.
                try {
                    ArrayList<Transaction> transactions = new ArrayList<Transaction>();
                    JSONArray response_events = response.getJSONArray("events");
                    for (int i = 0; i < response_events.length(); i++) {
                        JSONObject object = response_events.getJSONObject(i);
                        Transaction transaction = null;
                        // The type string is matched case-insensitively against enum constant
                        // names, so "topup" and "TOPUP" both select the top-up parser.
                        if (object.getString("type").equalsIgnoreCase(Transaction.Type.ADWALL.name())) {
                            transaction = JsonParser.parseAdWallTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.TOPUP.name())) {
                            transaction = JsonParser.parseTopupTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.FACEBOOK.name())) {
                            transaction = JsonParser.parseFacebookLikeTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.FBINV.name())) {
                            transaction = JsonParser.parseFacebookShareTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.FBREF.name())) {
                            transaction = JsonParser.parseFacebookReferrerTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.DAILY.name())) {
                            transaction = JsonParser.parseDailyRewardsTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.LOYALTY.name())) {
                            transaction = JsonParser.parseLoyaltyRewardsTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase("adw-tree")) {
                            transaction = JsonParser.parseAdwallTreeTransaction(object);
                        } else if (object.getString("type").equalsIgnoreCase(Transaction.Type.VIDEO.name())) {
                            transaction = JsonParser.parseVideoTransaction(object);
                        }
                        // Entries with an unrecognised type leave transaction null and are skipped
                        // rather than failing the batch.
                        if (transaction != null) {
                            transactions.add(transaction);
                        }
                    }
                    // The insert runs only when at least one entry parsed, so an empty "events"
                    // array makes no database call.
                    if (transactions.size() > 0) {
                        TopitAppDBOperations.batchInsertTransactions(getApplicationContext(), transactions);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetTransactionHistoryErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createGetOfferwallAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ArrayList<AdwallOffer> mOffers = new ArrayList<>();
                try {
                    JSONArray response_offers = response.getJSONArray("offers");
                    for (int i = 0; i < response_offers.length(); i++) {
                        JSONObject offerJson = response_offers.getJSONObject(i);
                        // Credits and remaining count are kept as strings exactly as received.
                        AdwallOffer appOffer = new AdwallOffer();
                        appOffer.mTitle = offerJson.getString("title");
                        appOffer.mAppRemains = offerJson.getString("left");
                        appOffer.mDescription = offerJson.getString("description");
                        appOffer.mLogoUrl = offerJson.getString("logo");
                        appOffer.mAppId = offerJson.getString("pkg_id");
                        appOffer.mCredits = offerJson.getString("credits");
                        appOffer.mAdId = offerJson.getString("ad_id");
                        // Target url is the server url plus the ad id, with the current time in
                        // milliseconds as the query value; e.g. ad id "42" read at time 1000 gives
                        // SERVER_URL + "/campaigns/topitapp/offers/42/?ad_id=1000".
                        appOffer.mObjectiveUrl = RequestManager.SERVER_URL + "/campaigns/topitapp/offers/" + offerJson.getString("ad_id") + "/?ad_id=" + System.currentTimeMillis();
                        mOffers.add(appOffer);

                    }
                    Log.i("jsonnn", " " + response_offers);

                    // Set only after every offer parsed; one bad offer sends OfferwallFetchFailed
                    // with a null list instead.
                    mAdwallAppsEvent = new AdwallAppsEvent("OfferwallFetchSucceded", mOffers);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mAdwallAppsEvent = new AdwallAppsEvent("OfferwallFetchFailed", null);
                }
                mEventBus.post(mAdwallAppsEvent);
            }
        };
    }

    private Response.ErrorListener createGetOfferwallAppsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; no event is posted, so subscribers receive no failure
                // for this request.
                Log.i("jsonnn", " " + error);
            }
        };
    }

    private Response.Listener<JSONObject> createPostOfferwallAppSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener createPostOfferwallAppErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

    }

    private Response.Listener<JSONObject> createGetRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Any exception, not only JSONException, ends in RetentionFetchFailed, so one bad
                // entry drops the whole list.
                ArrayList<Retention> mRetentions = new ArrayList<>();
                ArrayList<RetentionDay> mRetentionDays;
                try {
                    JSONArray response_retentions = response.getJSONArray("retentions");
                    for (int i = 0; i < response_retentions.length(); i++) {
                        JSONObject retentionJson = response_retentions.getJSONObject(i);
                        mRetentionDays = new ArrayList<>();
                        Retention mRetentionItem = new Retention();
                        mRetentionItem.mPkgId = retentionJson.getString("pkg_id");
                        mRetentionItem.mClickId = retentionJson.getString("click_id");
                        mRetentionItem.mTitle = retentionJson.getString("title");
                        mRetentionItem.mMinimobId = retentionJson.getString("minimob_id");
                        // Entries whose "available_at" is -1 are left out of the result entirely;
                        // all others are parsed with their rewards.
                        if (retentionJson.getLong("available_at") != -1) {
                            mRetentionItem.mAvailableat = retentionJson.getLong("available_at");
                            JSONArray retentionDaysArray = retentionJson.getJSONArray("rewards");

                            for (int j = 0; j < retentionDaysArray.length(); j++) {
                                JSONObject retentionDayJson = retentionDaysArray.getJSONObject(j);
                                RetentionDay mRetentionDayItem = new RetentionDay();
                                // Credits are read as an int and stored as text; e.g. rewards with
                                // credits 5 and 10 become days 0 and 1 holding "5" and "10".
                                mRetentionDayItem.mCredits = String.valueOf(retentionDayJson.getInt("credits"));
                                // The day number is the reward's position in the array, starting
                                // at 0, not a value from the server.
                                mRetentionDayItem.mDay = j;
                                mRetentionDayItem.mConsumed = retentionDayJson.getBoolean("consumed");
                                mRetentionDayItem.mDate = retentionDayJson.getString("available_at");
                                mRetentionDays.add(mRetentionDayItem);
                                // Attaches the same list object on each pass; with an empty
                                // rewards array this line never runs and the item keeps its
                                // default day list.
                                mRetentionItem.mRetentionDays = mRetentionDays;
                            }
                            mRetentions.add(mRetentionItem);
                        }
                    }
                    mRetentionEvent = new RetentionEvent("RetentionFetchSucceded", mRetentions);
                } catch (Exception e) {
                    mRetentionEvent = new RetentionEvent("RetentionFetchFailed", null);
                }
                mEventBus.post(mRetentionEvent);
            }
        };
    }

    private Response.ErrorListener createGetRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or HTTP error posts the same failed tag as a parse failure, with a
                // null list.
                mRetentionEvent = new RetentionEvent("RetentionFetchFailed", null);
                mEventBus.post(mRetentionEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createPostRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener createPostRetentionAppsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createFacebookCreditsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener createFacebookCreditsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createGetReferrerInvitationSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The referrer string from the reply travels in the event; without a
                    // "referrer" key the exception is only printed and no event is posted.
                    mMultilevelEvent = new MultilevelEvent(response.getString("referrer"), "InvitationFetchSucceded");
                    mEventBus.post(mMultilevelEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetReferrerInvitationErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure carries an empty referrer string together with the failed tag.
                mMultilevelEvent = new MultilevelEvent("", "InvitationFetchFailed");
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createFacebookShareCreditsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("facebook_share_request", " " + response);
            }
        };
    }

    private Response.ErrorListener createFacebookShareCreditsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("facebook_share_request", " " + error);
            }
        };
    }

    private Response.Listener<JSONObject> createGetDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Only the first unconsumed reward gets the top-level "available_at" time, and all
                // others get AVAILABLE_TIMESTAMP_NOT_SET; e.g. consumed flags
                // [true,true,false,false] set the time on index 2 only.
                ArrayList<DailyReward> dailyRewards = new ArrayList<>();
                try {
                    JSONArray response_daily_rewards = response.getJSONArray("daily_rewards");
                    long nextAvailableAt = response.getLong("available_at");
                    boolean nextAvailableFound = false;
                    for (int i = 0; i < response_daily_rewards.length(); i++) {
                        JSONObject rewardJson = response_daily_rewards.getJSONObject(i);
                        DailyReward mDailyReward = new DailyReward();
                        mDailyReward.mCredits = rewardJson.getString("credits");
                        mDailyReward.mConsumed = rewardJson.getBoolean("consumed");
                        if (!nextAvailableFound && !mDailyReward.mConsumed){
                            mDailyReward.mAvailableAt = nextAvailableAt;
                            nextAvailableFound = true;
                        } else {
                            mDailyReward.mAvailableAt = DailyReward.AVAILABLE_TIMESTAMP_NOT_SET;
                        }
                        dailyRewards.add(mDailyReward);
                    }
                    // Built only when every reward parsed; one bad entry sends
                    // DailyRewardsFetchFailed with a null list.
                    mDailyRewardEvent = new DailyRewardsEvent("DailyRewardsFetchSucceded", dailyRewards);
                    Log.i("daily_rewards", response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    mDailyRewardEvent = new DailyRewardsEvent("DailyRewardsFetchFailed", null);
                }
                mEventBus.post(mDailyRewardEvent);
            }
        };
    }

    private Response.ErrorListener createGetDailyRewardsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createPostDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The local claim time is the device clock at the moment of the reply, not a time
                // supplied by the server.
                mPreferencesManager.setDailyReward(System.currentTimeMillis());
            }
        };
    }

    private Response.ErrorListener createPostDailyRewardsErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Turns the "participants" int array into one MultilevelData per level and posts them in a
     * MultilevelEvent.
     */
    private Response.Listener<JSONObject> createMultilevelGetSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ArrayList<MultilevelData> multilevelData = new ArrayList<>();
                try {
                    JSONArray response_participants = response.getJSONArray("participants");
                    int participants;
                    MultilevelData mMultilevelData;
                    for(int i =0;i<response_participants.length();i++) {
                        participants = response_participants.getInt(i);
                        mMultilevelData = new MultilevelData();
                        // Level ids start at 1, so index 0 becomes level 1.
                        mMultilevelData.id = i+1;
                        mMultilevelData.persons = response_participants.getInt(i);
                        // Only the first three levels are also stored in preferences; e.g.
                        // [4,2,0,7] stores 4, 2 and 0 and keeps the fourth level only in the event
                        // list.
                        switch (i) {
                            case 0:
                                mPreferencesManager.setMultilevelLevel1People(response_participants.getInt(i));
                                break;
                            case 1:
                                mPreferencesManager.setMultilevelLevel2People(response_participants.getInt(i));
                                break;
                            case 2:
                                mPreferencesManager.setMultilevelLevel3People(response_participants.getInt(i));
                                break;
                            default:
                                break;
                        }
                        multilevelData.add(mMultilevelData);
                    }
                    // Success uses the constructor taking a tag and a list, while both failure
                    // paths use the one taking an empty string and a tag.
                    mMultilevelEvent = new MultilevelEvent("MultilevelDataFetchSucceded",multilevelData);
                } catch (JSONException e) {
                    mMultilevelEvent = new MultilevelEvent("","MultilevelDataFetchFailed");
                }
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.ErrorListener createMultilevelGetErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP errors post the same failed tag as a parse error.
                mMultilevelEvent = new MultilevelEvent("","MultilevelDataFetchFailed");
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createPostPreferencesSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("PostPreferences", "success");
            }
        };
    }

    private Response.ErrorListener createPostPreferencesErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("PostPreferences", "failed: " + error);
            }
        };
    }

    private Response.Listener<JSONObject> createGetPreferencesSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsing and storing are left to JsonParser with the application context; any
                    // exception is caught, so a bad reply changes nothing that the parser had not
                    // already written and posts no event.
                    JsonParser.parsePreferencesFromServer(getApplicationContext(),response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetPreferencesErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is only logged, so local preferences keep their previous values.
                Log.i("GetPreferences", "failed");
            }
        };
    }

    private Response.Listener<JSONObject> createMultilevelPostSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

            }
        };
    }

    private Response.ErrorListener createMultilevelPostErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    int status = error.networkResponse.statusCode;
                }
            }
        };
    }
}
