package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.dialog.PhoneConfirmationFailureDialog;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;
import mobile.app.topitup.server.RequestManager;

/**
 * Second step: waits for the flash call. Events drive it. Pending starts a 30 s countdown, Success
 * cancels it, and Failure or timeout shows the retry dialog.
 */
public class RegistrationFlashCallFragmentSecond extends Fragment implements
		OnDialogDismissListener {
	public static final String FRAGMENT_TAG = "RegistrationFlashCallFragmentSecond";

	private static final int TIMEOUT_DURATION = 30; // in seconds
	private static final int AUTH_REQUEST_INITIAL_DELAY = 3; // in seconds
	private static final int DIALOG_FRAGMENT = 2;

	private RegistrationProgressListener mRegistrationProgressListener;
	private RequestsProgressListener mRequestsProgressListener;
	private TelephonyManager mTelephonyManager;

	private String mUserMsisdn;

	private CountDownTimer mCountDownTimer;
	private TextView mUserMsisdnTextView;

	private RequestManager mRequestManager;
	private PreferencesManager mPreferencesManager;
	private Context mContext;

	private Handler mHandler = new Handler();
	private boolean hasTimerFinished = false;
	private EventBus mEventBus = EventBus.getDefault();

	/**
	 * EventBus delivers events here only while the fragment is registered, from onResume until
	 * onDetach.
	 */
	public void onEvent(UserVerificationEvent event) {
		String eventResult = event.getStatus();
		switch (eventResult) {
		case "FlashCallSuccess":
			stopFlashCallCountdown();
			// start authentication flow after a short delay
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mRequestsProgressListener.onAuthenticationRequestSent();
				}
			}, AUTH_REQUEST_INITIAL_DELAY * 1000);
			break;
		case "FlashCallFailure":
			// Marking the timer finished makes onPause also cancel the countdown and pending
			// requests. The countdown stops here, so it shows no second failure dialog.
			hasTimerFinished = true;
			stopFlashCallCountdown();
			showPhoneFailureDialog();
			break;
		case "FlashCallReceived":
			mRequestsProgressListener.onValidationFlashCallRequest(event
					.getCli());
			break;
		case "FlashCallPending":
			initFlashCallCountdown();
			break;
		case "UserAlreadyRegistered":
			// user is already registered
			mRegistrationProgressListener.onRegistrationComplete();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_flashcall_step2,
				container, false);
		mUserMsisdnTextView = view
				.findViewById(R.id.user_msisdn_txt);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		mPreferencesManager = PreferencesManager.getInstance(mContext);
		mRequestManager = RequestManager.getInstance(mContext);
		mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
		mRequestsProgressListener = (RequestsProgressListener) getActivity();
		mUserMsisdn = mPreferencesManager.getUserMsisdn();
		// Requires an MSISDN stored by the first step; a null value throws here. The leading "00"
		// becomes "+", so "0033612345678" shows as "+33612345678".
		mUserMsisdnTextView.setText(mUserMsisdn.replaceFirst("^00", "+"));
		// closes soft-keyboard
		hideSoftKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mEventBus.isRegistered(this)) {
			mEventBus.register(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TopitupApplication.getInstance().cancelPendingRequests(
				"TopitupApplication.Request");
		mHandler.removeCallbacksAndMessages(null);
		mEventBus.unregister(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// While the countdown is still running, pausing leaves the timer and pending requests
		// alive.
		if (hasTimerFinished) {
			stopFlashCallCountdown();
			TopitupApplication.getInstance().cancelPendingRequests(
					"TopitupApplication.Request");
		}
	}

	/**
	 * create countdown timer to notify the user that flash call might not
	 * happen and to add option to retry
	 */
	private void initFlashCallCountdown() {
		// Runs 30 000 ms in 1 000 ms ticks. The ticks only keep the flag false. A countdown
		// already running is replaced.
		stopFlashCallCountdown();
		mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				hasTimerFinished = false;
			}

			@Override
			public void onFinish() {
				hasTimerFinished = true;
				showPhoneFailureDialog();
			}
		};
		mCountDownTimer.start();
	}

	private void stopFlashCallCountdown() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	/**
	 * closes soft keyboard for better ergonomics
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * notifies the user that the flash call may have failed and open a dialog
	 * to retry validation process
	 */
	private void showPhoneFailureDialog() {
		if (getActivity() != null) {
			// Showing a dialog after the state is saved throws IllegalStateException. That case is
			// swallowed and no dialog appears.
			try {
				FragmentTransaction ft = getActivity()
						.getSupportFragmentManager().beginTransaction();
				Fragment prev = getActivity()
						.getSupportFragmentManager()
						.findFragmentByTag(
								"PhoneConfirmationFailureDialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				// Create and show the dialog.
				DialogFragment newFragment = new PhoneConfirmationFailureDialog();
				Bundle args = new Bundle();
				String phone = mUserMsisdn.replaceFirst("^00", "+");
				args.putString("phone", (phone == null ? mUserMsisdn : phone));
				newFragment.setArguments(args);
				newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
				// Not cancelable, so the user has to answer through one of the dialog's buttons.
				newFragment.setCancelable(false);
				newFragment.show(ft, "PhoneConfirmationFailureDialog");
			} catch (IllegalStateException e) {
				// the fragment state may no longer allow showing the dialog
			}
		}
	}

	@Override
	public void onDialogPositiveButtonPressed(Class dialogClass) {
		// A positive answer reports the failed flash call; a negative one restarts registration.
		mRegistrationProgressListener.onFlashCallFailed();
	}

	@Override
	public void onDialogNegativeButtonPressed(Class dialogClass) {
		mRegistrationProgressListener.onRegistrationInit();
	}
}
