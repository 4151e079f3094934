/*
 * Runs phone-number registration as a series of fragments in one container, switched by tag in
 * response to the fragments' listener callbacks. Verification uses a flash call when a SIM is
 * enabled and SMS otherwise, and the callbacks pass codes and requests to the base service. When
 * registration completes, the activity stores flags, logs analytics events, handles push
 * registration, shows the success fragment and starts a two-second timer. When that timer ends
 * with mGoToMain set, it requests preferences and MainActivity replaces this screen. A Branch
 * session, opened in onStart and closed in onStop, may store an install referrer, which completion
 * then uses to send a multilevel post request.
 */
package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.appevents.AppEventsLogger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Map;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.fragment.RegistrationFailedFragment;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentFirst;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.topitup.UI.fragment.RegistrationSMSFragment;
import mobile.app.topitup.UI.fragment.RegistrationSuccessFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.OnGcmRegisteredListener;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;
import mobile.app.topitup.utils.OfferWallRegistrar;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.utils.WasabeeMixPanel;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class RegistrationActivity extends TopitappBaseActivity implements RegistrationProgressListener, RequestsProgressListener, OnGcmRegisteredListener
{
    /**
     * Seconds the success screen stays before moving on. The timer multiplies this by 1000, so 2
     * gives a 2000 ms countdown with 1000 ms ticks.
     */
    private static final int TIMEOUT_DURATION = 2;
    private TopitupUtils.AppStart appStart;
    Branch branch;


    private PreferencesManager mPreferencesManager;
    private AppEventsLogger mLogger;

    /**
     * Set true on each tick and false on finish; onPause cancels the timer only while this is set.
     */
    private boolean mTimerRunning = false;
    /**
     * Set only by onRegistrationComplete, just before the timer starts, and checked in onFinish.
     */
    private boolean mGoToMain = false;
    /**
     * Records an SMS request that came in while mService was null; onServiceInitiated sends it and
     * clears the flag.
     */
    private boolean mGetSmsPending = false;

    private CountDownTimer mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000)
    {
        @Override
        public void onTick(long millisUntilFinished) {
            mTimerRunning = true;
        }

        @Override
        public void onFinish() {

            mTimerRunning = false;
            if (mGoToMain) {
                // Asked only now: replacing the registration screen cancels every pending request.
                requestPreferencesFromServer();
                finishAndLaunchMain();
            }
        }
    };


    @Override
    protected void onStart() {

        super.onStart();

        branch = Branch.getInstance(getApplicationContext());
        // A referrer found in the link parameters is saved; onRegistrationComplete sends the
        // multilevel post request only when one is stored. The current intent's data is passed,
        // and onNewIntent keeps that intent up to date.
        branch.initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {

                try {
                    if (referringParams.has("referrer")) {

                        mPreferencesManager.setInstallReferrer(referringParams.getString("referrer"));

                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the held intent lets the next onStart pass the new link data to Branch.
        this.setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setTitle(R.string.registration_title);
        mPreferencesManager = PreferencesManager.getInstance(this);
        appStart = TopitupUtils.checkAppStart(this);
        Branch branch = Branch.getInstance(this.getApplicationContext());
        JSONObject installParams = branch.getLatestReferringParams();
        Log.i("Branch", "" + installParams);


        // Setting the status bar colour needs API 21 or later, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //noinspection NewApi
            window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }

        showFragment("RegistrationFlashCallFragmentFirst");
    }




    @Override
    protected void onResume() {

        super.onResume();
        // A new logger is created on each resume. onPause and onRegistrationComplete both use it,
        // so they depend on onResume having run first.
        mLogger = AppEventsLogger.newLogger(this);
        mLogger.activateApp(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        mLogger.deactivateApp(this);
        if (mTimerRunning) {
            mCountDownTimer.cancel();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        branch.closeSession();
    }

    /**
     * Maps a tag to a new fragment instance and swaps it into the container under that tag, with a
     * fade. An unknown tag leaves fragment null and nothing is committed, so the screen stays as
     * it was.
     */
    private void showFragment(String tag) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = null;

        switch (tag) {

            case "RegistrationFlashCallFragmentFirst":

                fragment = new RegistrationFlashCallFragmentFirst();
                break;

            case "RegistrationFlashCallFragmentSecond":

                fragment = new RegistrationFlashCallFragmentSecond();
                break;

            case "RegistrationSMSFragment":

                fragment = new RegistrationSMSFragment();
                break;

            case "RegistrationSuccessFragment":

                fragment = new RegistrationSuccessFragment();
                break;

            case "RegistrationFailedFragment":

                fragment = new RegistrationFailedFragment();
                break;
        }

        /*
         *	Do cleanup first
         *	Check if desired fragment is already added, if yes, remove it
         */
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {

            ft.remove(prev);
        }

        if (fragment != null) {

            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.commit();
        }
    }

    /**
     * Calling finish after startActivity takes this screen off the back stack, so Back from the
     * main screen does not come back here.
     */
    private void finishAndLaunchMain() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Starts background push registration when no token is stored or the app start is a new
     * version; the new token then arrives in OnGcmRegistered. Otherwise, an existing token is sent
     * to the service only while a registration is marked pending.
     */
    private void checkGcmRegisteredAndRegisterIfNeeded() {

        OfferWallRegistrar registrar = new OfferWallRegistrar(this);
        registrar.setOnRegisteredListener(this);

        if ((registrar.getRegistrationId() == null) || appStart.equals(TopitupUtils.AppStart.NEW_VERSION)) {

            registrar.registerInBackground("YOUR_GCM_SENDER_ID");
            return;
        }

        if (((registrar.getRegistrationId() != null) && mPreferencesManager.isGcmRegistrationPending()) ||
            ((registrar.getRegistrationId() != null) && appStart.equals(TopitupUtils.AppStart.NEW_VERSION))) {

            sendGcmRegistrationEventToService(registrar.getRegistrationId());
        }
    }

    /**
     * MCC and MNC stay null when no network info is available. The service receives them in the
     * order mnc, then mcc.
     */
    private void sendGcmRegistrationEventToService(String registrationToken) {

        String mcc = null;
        String mnc = null;
        Map<String, String> userNetworkInfo = TopitupUtils.getUserNetworkInfo(this);
        if (userNetworkInfo != null) {
            mcc = userNetworkInfo.get("MCC");
            mnc = userNetworkInfo.get("MNC");
        }
        mService.updateDeviceInfo(mnc, mcc, registrationToken);
    }

    /**
     * Exceptions are only printed; the move to the main screen goes ahead either way.
     */
    private void requestPreferencesFromServer() {

        try {
            mService.getPreferences();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRegistrationInit() {

        showFragment("RegistrationFlashCallFragmentFirst");
    }

    @Override
    public void onRegistrationCredentialsEntered() {

        mService.createAuthenticationRequest();
    }

    /**
     * onUserAlreadyRegistered also reaches this. The registered flags are saved before the success
     * fragment appears, and mGoToMain is set before the timer starts so that onFinish sees it. The
     * multilevel post request is sent only when a referrer was saved from the Branch session.
     */
    @Override
    public void onRegistrationComplete() {

        mPreferencesManager.setUserRegistered(true);
        mPreferencesManager.setNextFbShareTimeAvailable(System.currentTimeMillis());
        WasabeeMixPanel.TrackDataPoint(this, WasabeeMixPanel.TrackTypes.TrackFunnel,
                                                "User registered", mPreferencesManager.getUserMsisdn());
        mPreferencesManager.setForceUserRegistration(false);
        if (!mPreferencesManager.getInstallReferrer().isEmpty()) {
            mService.createMultilevelPostDataRequest();
        }
        showFragment("RegistrationSuccessFragment");

        mGoToMain = true;
        mCountDownTimer.start();
        hideSoftKeyboard();
        Bundle parameters = new Bundle();
        parameters.putString("Device msisdn", mPreferencesManager.getUserMsisdn());
        parameters.putString("Device id", mPreferencesManager.getUserDeviceId());
        mLogger.logEvent("User registered", parameters);
        mLogger.logEvent("fb_mobile_complete_registration", parameters);
        // The auth token is stored by now, so the push token can be sent to the server.
        checkGcmRegisteredAndRegisterIfNeeded();
        WasabeeMixPanel.TrackDataPoint(this, WasabeeMixPanel.TrackTypes.TrackFunnel,
                "User Registered", mPreferencesManager.getUserDeviceId());
    }

    /**
     * Lets the success fragment move on at once instead of waiting for the timer. Unlike the
     * timer's onFinish, it does not request preferences.
     */
    @Override
    public void onRegistrationFinished() {

        finishAndLaunchMain();
    }

    @Override
    public void onFlashCallFailed() {

        // Records the flash-call failure before switching to SMS verification.
        mPreferencesManager.setRegistrationFlashcallFailed(true);

        showFragment("RegistrationSMSFragment");
    }

    @Override
    public void onPhoneNumberEdit() {

        showFragment("RegistrationFlashCallFragmentFirst");
    }

    @Override
    public void onMessageFail() {

        showFragment("RegistrationFailedFragment");
    }

    @Override
    public void onMessageRetry() {

        showFragment("RegistrationSMSFragment");
    }

    @Override
    public void onFlashCallRequestSent() {

        mService.initFlashCallVerification();
    }

    @Override
    public void onValidationFlashCallRequest(String cli) {

        mService.validateByFlashCall(cli);
    }

    @Override
    public void onAuthenticationRequestSent() {

        mService.createAuthenticationRequest();
    }

    @Override
    public void onValidationSMSRequest(String pinCode) {

        mService.validateBySMS(pinCode);
    }

    /**
     * With a SIM enabled, shows the second flash-call fragment and sends the flash-call request
     * unless the user is already registered with a flash call pending. For example, a registered
     * user with a pending call gets the fragment but no new request. Without a SIM, the flow goes
     * straight to SMS.
     */
    @Override
    public void onRegistrationFlowStartRequest() {

        if (mPreferencesManager.isSimCardEnabled()) {

            showFragment("RegistrationFlashCallFragmentSecond");
            if (!mPreferencesManager.isUserRegistered() || !mPreferencesManager.isFlashCallPending()) {

                onFlashCallRequestSent();
            }
        }
        else {
            showFragment("RegistrationSMSFragment");
        }
    }

    @Override
    public void onUserAlreadyRegistered() {

        onRegistrationComplete();
    }

    @Override
    public void onRegistrationSMSRequest() {

        // mService can be null at this point, so the request is held until onServiceInitiated.
        if (mService == null) {

            mGetSmsPending = true;
        }
        else {
            mService.getSms();
        }
    }

    @Override
    public void OnGcmRegistered(String token) {

        sendGcmRegistrationEventToService(token);
    }

    @Override
    public void OnGcmRegistrationError(Exception e) {

        Log.e("GCM", "Push registration failed: " + e);
    }

    @Override
    protected void onServiceInitiated() {

        if (mGetSmsPending) {

            mService.getSms();
            mGetSmsPending = false;
        }
    }
}
