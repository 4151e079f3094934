/*
 * Collects the user's country and phone number for the first flash-call registration step, then
 * asks for confirmation before storing them. The country is preselected from network info and can
 * be changed through a sorted autocomplete dropdown; each change resets the calling code label and
 * the number field. The proceed button and the keyboard's next or done action run the same checks,
 * build the full number and open a confirmation dialog; a positive answer saves calling code,
 * country code and MSISDN to preferences and then tells the activity. UserVerificationEvent
 * statuses from the default EventBus, registered in onResume and unregistered in onDetach, are
 * passed on to the activity's request listener.
 */
package mobile.app.topitup.UI.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.dialog.PhoneConfirmationDialogFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.utils.WasabeeMixPanel;

public class RegistrationFlashCallFragmentFirst extends Fragment implements
		OnDialogDismissListener {
	public static final String FRAGMENT_TAG = "RegistrationFlashCallFragmentFirst";

	/**
	 * Request code given to the confirmation dialog through setTargetFragment.
	 */
	private static final int DIALOG_FRAGMENT = 1;
	private EditText mPhoneNumberEditText;
	private TextView mCountryCodeText;
	private AutoCompleteTextView mCountriesAutoCompleteTextView;
	private Button mRegisterButton;

	private RegistrationProgressListener mRegistrationFirstStepCompleteListener;
	private RequestsProgressListener mRequestsProgressListener;

	/**
	 * ISO country code of the chosen country; stays empty if network info gives none, and then no
	 * country is preselected.
	 */
	private String mUserSelectedCountryCode = "";
	/**
	 * Digits of the calling code without the plus sign, which is added wherever it is shown or
	 * saved.
	 */
	private String mUserCountryCallingCode = "";
	private String mUserMSISDN;
	private String mUserPhoneNumber; // countryCallingCode + phoneNumberEntered
	private Context mContext;
	/**
	 * Null until a country is picked from the dropdown; the focus listener and the dropdown toggle
	 * behave differently while it is null.
	 */
	private String mCurrentlySelectedCountry;
	private AppEventsLogger mLogger;

	private ArrayList<String> mCountries = new ArrayList<String>();
	/**
	 * Starts false so the first tap on the country field opens the dropdown.
	 */
	private boolean mShowDropdown = false;
	private EventBus mEventBus = EventBus.getDefault();

	/**
	 * Orders country names ignoring case; used to sort the dropdown adapter.
	 */
	private Comparator<String> mStringComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	};

	/**
	 * Called by EventBus for each posted UserVerificationEvent while registered; only the start
	 * and already-registered statuses are acted on, and any other status is ignored.
	 */
	public void onEvent(UserVerificationEvent event) {
		String eventResult = event.getStatus();
		switch (eventResult) {
		case "StartUserRegistration":
			mRequestsProgressListener.onRegistrationFlowStartRequest();
			break;
		case "UserAlreadyRegistered":
			mRequestsProgressListener.onUserAlreadyRegistered();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_flashcall_step1,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCountryCodeText = view.findViewById(R.id.country_code_text);
		mPhoneNumberEditText = view
				.findViewById(R.id.registration_new_code_editText);
		// The keyboard action on the phone field goes through the same checks as the proceed
		// button.
		mPhoneNumberEditText.setOnEditorActionListener(setupOnEditorActionListener());
		mCountryCodeText = view.findViewById(R.id.country_code_text);
		mCountriesAutoCompleteTextView = view
				.findViewById(R.id.country_spinner);
		mRegisterButton = view
				.findViewById(R.id.registration_new_proceed_btn);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNextAction();
			}
		});
	}

	/**
	 * Order matters: mContext must be set before initUserInfo, which passes it to the utilities,
	 * and mCountries must be loaded before setUserCountrySelected indexes into it. The host
	 * activity must implement both listener interfaces, or the casts throw ClassCastException.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		mRegistrationFirstStepCompleteListener = (RegistrationProgressListener) getActivity();
		mRequestsProgressListener = (RequestsProgressListener) getActivity();
		mCountries = TopitupUtils.getCountryNames();
		initUserInfo();
		setUserCountrySelected();
		mPhoneNumberEditText.setText("");
		// With calling code "33" the label reads "+33"; if network info was null it reads just
		// "+".
		mCountryCodeText.setText("+" + mUserCountryCallingCode);
		mCountriesAutoCompleteTextView
				.setAdapter(setupSpinnerCountryAdapter());
		mCountriesAutoCompleteTextView
				.setOnItemClickListener(setupCountrySelectedListener());
		mCountriesAutoCompleteTextView
				.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
		mCountriesAutoCompleteTextView
				.setOnClickListener(setupSpinnerCountryOnClickListener());
		mPhoneNumberEditText.requestFocus();
	}

	@Override
	public void onAttach(Activity activity) {
		// The Facebook SDK is initialized before the logger is created; the logger is used later,
		// when the confirmation dialog opens.
		super.onAttach(activity);
		// Facebook app events init
		FacebookSdk.sdkInitialize(getActivity());
		mLogger = AppEventsLogger.newLogger(getActivity());
		AppEventsLogger.activateApp(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The guard keeps repeated onResume calls from registering this fragment twice;
		// unregistering waits until onDetach, so events still arrive while paused.
		if (!mEventBus.isRegistered(this)) {
			mEventBus.register(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppEventsLogger.deactivateApp(getActivity());
		mEventBus.unregister(this);
	}

	/**
	 * reads user network info to preselect the country code and calling code
	 */
	private void initUserInfo() {
		// A null map leaves both codes empty; a map without "countryCode" sets the country code to
		// "" and still looks up a calling code for it.
		Map<String, String> userNetworkInfo = TopitupUtils
				.getUserNetworkInfo(mContext);

		if (userNetworkInfo != null) {
			mUserSelectedCountryCode = userNetworkInfo.containsKey("countryCode")
					? userNetworkInfo.get("countryCode") : "";
			mUserCountryCallingCode = TopitupUtils.getCountryCallingCode(
					mContext, mUserSelectedCountryCode);
		}
	}

	/**
	 * highlights the country automatically selected from sim card info if found
	 */
	private void setUserCountrySelected() {
		// Sets the process-wide default locale to English before reading the ISO country list.
		Locale.setDefault(Locale.ENGLISH);
		String countryCodes[] = Locale.getISOCountries();
		if (mUserSelectedCountryCode != null
				&& !mUserSelectedCountryCode.isEmpty()) {
			for (int i = 0; i < countryCodes.length; i++) {
				// Index i of the matching ISO code is used to read mCountries, so the name list
				// must follow the order of Locale.getISOCountries(); for a match at index 5 the
				// sixth name is shown.
				if (countryCodes[i]
						.equalsIgnoreCase(mUserSelectedCountryCode)) {
					mCountriesAutoCompleteTextView
							.setText(mCountries.get(i));
				}
			}
		}
	}

	/**
	 * checks all necessary conditions are met before continuing registrations -
	 * network connexion - phone number entered is correct
	 */
	private void handleNextAction() {
		if (getActivity() != null) {
			if (!TopitupUtils.hasInternetConnection(getActivity())) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.no_internet_connection_warning),
						Toast.LENGTH_LONG).show();
			} else if (mPhoneNumberEditText.getText().toString().isEmpty()
					|| !TopitupUtils.isValidPhoneNumber(
							mUserSelectedCountryCode,
							mPhoneNumberEditText.getText().toString())) {
				Toast.makeText(
						mContext,
						getResources()
								.getString(
										R.string.dialog_invalid_phone_number_entered_alert),
						Toast.LENGTH_SHORT).show();
			} else {
				// Joins the label and the entered digits, so "+33" and "612345678" give
				// "+33612345678"; this full number is what the dialog shows and what is checked
				// again on confirmation.
				mUserPhoneNumber = String.format(mCountryCodeText.getText()
						.toString()
						+ mPhoneNumberEditText.getText().toString());
				showPhoneConfirmationDialog();
			}
		}
	}

	private void showPhoneConfirmationDialog() {
		// Any earlier dialog with the same tag is removed in the same transaction, so only one is
		// shown; adding to the back stack lets Back undo the transaction.
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity()
				.getSupportFragmentManager()
				.findFragmentByTag(
						"PhoneConfirmationDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = new PhoneConfirmationDialogFragment();
		Bundle args = new Bundle();
		String phone = mUserPhoneNumber;
		args.putString("phone", (phone == null ? mUserPhoneNumber : phone));
		newFragment.setArguments(args);
		// Making this fragment the target, with request code DIALOG_FRAGMENT, gives the dialog a
		// way back to this fragment.
		newFragment.setTargetFragment(this, DIALOG_FRAGMENT);
		newFragment.show(ft, "PhoneConfirmationDialogFragment");
		// The same step is tracked as a funnel point through WasabeeMixPanel with the phone
		// number, and logged to Facebook with the argument bundle.
		WasabeeMixPanel.TrackDataPoint(mContext,
				WasabeeMixPanel.TrackTypes.TrackFunnel, "Show Phone Confirmation", phone);
		mLogger.logEvent("Show Phone Confirmation", args);
	}

	/**
	 * formats the full phone number in international format
	 */
	private String getInternationalFormattedNumber() {
		// internationalize number for easier reading
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber number = null;
		try {
			number = phoneUtil
					.parse(mUserPhoneNumber,
							mUserSelectedCountryCode.toUpperCase(Locale.ENGLISH));
			return phoneUtil.format(number,
					PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		return (null);
	}

	/**
	 * closes soft keyboard for better ergonomics
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mPhoneNumberEditText.getWindowToken(), 0);
	}

	private void refreshCallingCodeText(String countryName) {
		// Both codes are derived from the displayed country name, and the number field is cleared
		// because digits typed for the old country may not fit the new one.
		mUserSelectedCountryCode = TopitupUtils.getCountryCodeFromDisplayName(countryName);
		mUserCountryCallingCode = TopitupUtils.getCountryCallingCodeFromDisplayName(
				mContext, countryName);
		mPhoneNumberEditText.setText("");
		mCountryCodeText.setText("+" + mUserCountryCallingCode);
	}

	/**
	 * toggles the dropdown visibility depending on last action (initial setup =
	 * hidden)
	 */
	private void toggleCountriesDropdown() {
		// Only opens, never closes: the flag flips on every tap, so the first tap opens the
		// dropdown, the second only resets the flag, and the third opens it again. The keyboard is
		// hidden before opening only once a country has been picked.
		if (!mShowDropdown) {
			if (mCurrentlySelectedCountry != null) {
				hideSoftKeyboard();
			}
			mCountriesAutoCompleteTextView.showDropDown();
		}
		mShowDropdown = !mShowDropdown;
	}

	/**
	 * saves user phone number into preference manager
	 */
	private void saveUserMsisdn(String number) {
		PreferencesManager.getInstance(mContext).setUserMsisdn(number);
	}

	/**
	 * saves user selected country calling code into preference manager
	 */
	private void saveUserInternationalCallingCode(String code) {
		PreferencesManager.getInstance(mContext)
				.setUserInternationalCallingCode(code);
	}

	/**
	 * saves user selected country code into preference manager
	 */
	private void saveUserCountryCode(String code) {
		PreferencesManager.getInstance(mContext).setUserCoutryCode(code);
	}

	/**
	 * @return editor action listener of the phone number field
	 */
	private TextView.OnEditorActionListener setupOnEditorActionListener() {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Masking with IME_MASK_ACTION keeps only the action bits of actionId. Next and
				// done both run handleNextAction and consume the event, while any other action
				// returns false so the field keeps its default handling.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_NEXT:
					handleNextAction();
					handled = true;
					break;
				
                case EditorInfo.IME_ACTION_DONE:
                    handleNextAction();
                    handled = true;
                    break;

				default:
					break;
				}
				return handled;
			}
		};
	}

	/**
	 * @return adapter to fill spinner view
	 */
	private ArrayAdapter<String> setupSpinnerCountryAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				R.layout.spinner_country_item, mCountries);
		adapter.sort(mStringComparator);
		return adapter;
	}

	/**
	 * @return listener to give selection capacity to each item of the spinner
	 *         dropdown
	 */
	private AdapterView.OnItemClickListener setupCountrySelectedListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The name is read from the adapter, not from mCountries, because position refers
				// to the sorted and possibly filtered list shown in the dropdown.
				mCurrentlySelectedCountry = (String) mCountriesAutoCompleteTextView
						.getAdapter().getItem(position);
				refreshCallingCodeText(mCurrentlySelectedCountry);
				hideSoftKeyboard();
			}
		};
	}

	/**
	 * @return listener given to the spinner that restores the selected country
	 *         or updates the hint when focus changes
	 */
	private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
		// Losing focus with a country picked puts the picked name back, dropping any typed text,
		// and closes the dropdown. With no country picked, the hint switches between the typing
		// prompt on focus and the select prompt off focus. Gaining focus with a country picked
		// changes nothing.
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// sets selected country in field and dismisses dropdown
				if (!hasFocus && mCurrentlySelectedCountry != null) {
					mCountriesAutoCompleteTextView
							.setText(mCurrentlySelectedCountry);
					mCountriesAutoCompleteTextView.dismissDropDown();
				} else if (mCurrentlySelectedCountry == null) {
					// set hint message
					if (hasFocus) {
						mCountriesAutoCompleteTextView.setHint(R.string.topup_activity_type);
					} else {
						mCountriesAutoCompleteTextView
								.setHint(R.string.topup_activity_select);
					}
				}
			}
		};
	}

	/**
	 * @return listener for the view that toggles the spinner dropdown
	 */
	private View.OnClickListener setupSpinnerCountryOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCountriesDropdown();
			}
		};
	}
    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // The number is checked again, and if it fails the confirmation does nothing. Otherwise
        // all three values are saved before onRegistrationCredentialsEntered, so the next step can
        // read the stored MSISDN. The calling code is stored with its plus sign, e.g. "+33", and
        // the MSISDN in the form returned by TopitupUtils.validatePhoneNumber.
        if (TopitupUtils.isValidPhoneNumber(mUserSelectedCountryCode, mUserPhoneNumber)) {
            saveUserInternationalCallingCode("+"+mUserCountryCallingCode);
            saveUserCountryCode(mUserSelectedCountryCode);
            mUserMSISDN = TopitupUtils.validatePhoneNumber(mContext, mUserPhoneNumber);
            saveUserMsisdn(mUserMSISDN);
            mRegistrationFirstStepCompleteListener.onRegistrationCredentialsEntered();
            WasabeeMixPanel.TrackDataPoint(getActivity(),
                    WasabeeMixPanel.TrackTypes.TrackFunnel,
                    "Positive Phone Confirmation", "");
        }
    }
	/**
	 * Nothing is done on a negative answer, so the entered number and codes stay as they are.
	 */
	@Override
	public void onDialogNegativeButtonPressed(Class dialogClass) {
	}
}
