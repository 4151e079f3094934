/*
 * Drives the SMS pin step of registration: once the hosting activity is ready, it asks that
 * activity to send the registration SMS and starts a 45 second countdown. It then waits for the
 * code, either typed by the user or delivered in a UserVerificationEvent. The hosting activity is
 * cast to both RegistrationProgressListener and RequestsProgressListener, and it receives every
 * outcome: validation requests, completion and failure. Two PreferencesManager flags (validation
 * pending and SMS failed) and the in-memory isCountDownTimerRunning flag decide whether a new
 * request and countdown start on creation and on resume. Both the countdown's expiry and an SMS
 * failure end in onMessageFail.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;

/**
 * Fragment for requesting the pin code for Sms registration.
 */

public class RegistrationSMSFragment extends Fragment {

    public static final String FRAGMENT_TAG = "RegistrationSMSFragment";
    /**
     * Countdown length in seconds; initRegistrationCountDown multiplies it by 1000 to get 45000
     * ms.
     */
    private static final int TIMEOUT_DURATION = 45;
    private Button mVerifyPinButton;
    private EditText mPinCodeEditText;
    private RegistrationProgressListener mRegistrationProgressListener;
    private RequestsProgressListener mRequestsProgressListener;
    private PreferencesManager mPreferencesManager;
    private Context mContext;
    /**
     * The process-wide default bus; this fragment is registered only between onResume and onPause,
     * so events posted while it is paused do not reach onEvent.
     */
    private EventBus bus = EventBus.getDefault();
    private String mSmsVerificationCode;
    private TextView mCountDownTextView;
    private CountDownTimer mCountDownTimer;
    /**
     * True from the start of a countdown until it finishes or is cancelled; unlike the preference
     * flags it lives only in memory and starts false on every new instance.
     */
    private boolean isCountDownTimerRunning = false;

    /**
     * The greenrobot EventBus finds this method by its onEvent name and calls it with each posted
     * UserVerificationEvent while registered; statuses other than the four below are ignored, and
     * a null status would throw NullPointerException from the string switch.
     */
    public void onEvent(UserVerificationEvent event) {
        String status = event.getStatus();

        switch (status) {
            case "SmsReceived": {
                // The received code is kept in a field and passed straight to validation without
                // being shown in the pin field.
                mSmsVerificationCode = event.getSmsVerificationCode();
                mRequestsProgressListener.onValidationSMSRequest(mSmsVerificationCode);
                break;
            }
            case "SmsSuccess": {
                hideSoftKeyboard();
                mRegistrationProgressListener.onRegistrationComplete();
                break;
            }
            case "SmsFailure": {
                // Clears the pin field so the user can type the code again before the activity
                // handles the failure.
                mPinCodeEditText.setText("");
                mRegistrationProgressListener.onMessageFail();
                break;
            }

            case "SmsVerificationCodeSent": {
                // The code has arrived, so the timeout must not fire onMessageFail; the pending
                // flag is cleared, and the code is shown in the pin field and then validated as if
                // typed.
                stopRegistrationCountDown();
                mPreferencesManager.setRegistrationCodeValidationPending(false);
                mPinCodeEditText.setText(event.getSmsVerificationCode());
                Toast.makeText(mContext, getResources().getString(R.string.registration_sms_message_sent_toast),
                        Toast.LENGTH_LONG).show();
                mRequestsProgressListener.onValidationSMSRequest(event.getSmsVerificationCode());
                break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_sms, container, false);
        mPinCodeEditText = view.findViewById(R.id.registration_sms_code_editTxt);
        mCountDownTextView  = view.findViewById(R.id.registration_sms_countdown_txt);
        mVerifyPinButton = view.findViewById(R.id.verify_pin_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mRequestsProgressListener = (RequestsProgressListener) getActivity();
        mPinCodeEditText.requestFocus();
        showSoftKeyboard();
        mPinCodeEditText.addTextChangedListener(setUpTextWatcher());
        mPinCodeEditText.setOnEditorActionListener(setupOnEditorActionListener());
        mVerifyPinButton.setOnClickListener(setupVerifyButtonOnClickListener());
        // On a new instance isCountDownTimerRunning is still false, so this branch runs on first
        // creation and sends the SMS request and starts the countdown together.
        if (mPreferencesManager.isRegistrationCodeValidationPending() == false
                || mPreferencesManager.didRegistrationSmsFail() == true
                || !isCountDownTimerRunning) {
            sendRegistrationRequest();
            initRegistrationCountDown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Trace: onActivityCreated starts a timer and sets the flag, so the first onResume skips
        // this; after onPause cancels it the flag is false, and on return the countdown restarts,
        // without resending the SMS, if validation is not pending or the SMS failed.
        if (!isCountDownTimerRunning) {
            if (mPreferencesManager.isRegistrationCodeValidationPending() == false
                    || mPreferencesManager.didRegistrationSmsFail() == true) {
                initRegistrationCountDown();
                showSoftKeyboard();
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        bus.unregister(this);
        // Cancelling here keeps a paused fragment from counting down to a timeout; on resume the
        // countdown restarts from 45 seconds.
        stopRegistrationCountDown();
        // Asks the application to cancel the pending requests filed under this tag when the screen
        // leaves the foreground.
        TopitupApplication.getInstance().cancelPendingRequests("TopitupApplication.Request");
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPinCodeEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void initRegistrationCountDown() {
        // Ticks every 1000 ms; each tick shows the whole seconds left by integer division, so
        // 44999 ms displays 44.
        mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d("TIME",String.valueOf(millisUntilFinished/1000));
                mCountDownTextView.setText(String.valueOf(millisUntilFinished/1000));
            }

            public void onFinish() {
                // getResources needs the fragment attached to an activity, so the toast is skipped
                // if the fragment was removed before the timer ended; the state changes below
                // still run.
                if (isAdded()) {
                    Toast.makeText(mContext, getResources().getString(R.string.registration_time_out_alert),
                            Toast.LENGTH_SHORT).show();
                }
                isCountDownTimerRunning = false;
                // Marking the SMS as failed makes the onResume check true, so the next resume
                // starts a new countdown.
                mPreferencesManager.setRegistrationSmsFailed(true);
                mPreferencesManager.setRegistrationCodeValidationPending(true);
                mRegistrationProgressListener.onMessageFail();

            }
        };
        // Set before start so that onResume sees a running timer and does not start a second one.
        isCountDownTimerRunning = true;
        mCountDownTimer.start();
    }

    private void stopRegistrationCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isCountDownTimerRunning = false;
        }
    }

    private void handleNextAction() {
        String code = mPinCodeEditText.getText().toString();
        // Every non-digit is stripped for the check: "ab-" leaves nothing and triggers the alert,
        // while "12a" passes and is sent unchanged as "12a".
        if (code.isEmpty() || code.replaceAll("[^\\d]", "").isEmpty()) {
            Toast.makeText(mContext, getResources().getString(R.string.registration_code_entered_alert),
                    Toast.LENGTH_SHORT).show();
        } else {
            mRequestsProgressListener.onValidationSMSRequest(code);
        }
    }

    private void sendRegistrationRequest() {
        mRequestsProgressListener.onRegistrationSMSRequest();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPinCodeEditText.getWindowToken(), 0);
    }

    private TextView.OnEditorActionListener setupOnEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Masking keeps only the action bits of actionId, so flag bits sent along with the
                // action do not stop NEXT or DONE from matching.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NEXT: {
                        handleNextAction();
                        handled = true;
                        break;
                    }
                    case EditorInfo.IME_ACTION_DONE: {
                        handleNextAction();
                        handled = true;
                        break;
                    }
                }
                // Returning true for NEXT and DONE consumes the action; any other action returns
                // false and gets the default handling.
                return handled;
            }
        };
    }

    private View.OnClickListener setupVerifyButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNextAction();
            }
        };
    }

    private View.OnClickListener setupSkipButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCountDownTimerRunning = false;
                mPreferencesManager.setRegistrationSmsFailed(true);
                mPreferencesManager.setRegistrationCodeValidationPending(true);
                mRegistrationProgressListener.onMessageFail();
            }
        };
    }

    private TextWatcher setUpTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }
}
