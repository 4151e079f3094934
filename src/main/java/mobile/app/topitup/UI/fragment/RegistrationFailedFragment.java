/*
 * Shows the screen for a failed registration, with the stored phone number as the hint of its
 * phone field, and passes the user's choice to the host activity. Views are bound in onCreateView
 * and wired in onActivityCreated, which casts the activity to RegistrationProgressListener. Retry
 * calls onMessageRetry, while tapping the number or the edit button calls onPhoneNumberEdit.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.base.RegistrationBaseFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.RegistrationProgressListener;

public class RegistrationFailedFragment extends RegistrationBaseFragment{
    public static final String FRAGMENT_TAG = "RegistrationFailedFragment";
    private RegistrationProgressListener mRegistrationProgressListener;
    private TextView mPhoneTxt;
    private Button mRetryBtn;
    private ImageButton mEditNumberBtn;

    private PreferencesManager mPreferencesManager;
    private String mUserMsisdn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here because onActivityCreated runs later and uses them directly; a
        // layout without these ids leaves nulls that fail there.
        View view = inflater.inflate(R.layout.fragment_registration_failed, container, false);
        mPhoneTxt = view.findViewById(R.id.registration_failed_phone_txt);
        mRetryBtn = view.findViewById(R.id.registration_failed_retry_btn);
        mEditNumberBtn = view.findViewById(R.id.registration_failed_edit_number_btn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreferencesManager = PreferencesManager.getInstance(getActivity());
        // The hint, not the text, shows the number built from the MSISDN and country code stored
        // in preferences, formatted by the helper from the base fragment.
        mPhoneTxt.setHint(getInternationalFormattedNumber(mPreferencesManager.getUserMsisdn(), mPreferencesManager.getUserCountryCode()));
        // The host activity must implement RegistrationProgressListener, or this cast throws
        // ClassCastException.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mRetryBtn.setOnClickListener(setupRetryBtnOnClickListener());
        // The phone text and the edit button share one behaviour, each getting its own listener
        // instance.
        mPhoneTxt.setOnClickListener(setupEditNumberBtnOnClickListener());
        mEditNumberBtn.setOnClickListener(setupEditNumberBtnOnClickListener());
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view held focus.
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    private View.OnClickListener setupRetryBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationProgressListener.onMessageRetry();
            }
        };
    }

    private View.OnClickListener setupEditNumberBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegistrationProgressListener.onPhoneNumberEdit();
            }
        };
    }
}
