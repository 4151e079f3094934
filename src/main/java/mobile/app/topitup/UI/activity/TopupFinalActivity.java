/*
 * Drives a phone top-up screen in stages. Picking a country asks mService for that country's
 * offers. The reply arrives through the EventBus as a TopUpOffersEvent, and its carriers fill the
 * operator spinner. Picking a carrier builds one selectable button per matching offer. A valid
 * phone number enables the proceed button, which checks the stored credits and posts the selected
 * offer. The offer list, the index list and the button list share positions, and the
 * enable/disable stage methods decide which inputs the user can touch at each step.
 */
package mobile.app.topitup.UI.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;

import mobile.app.topitup.Events.TopUpOffersEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.dialog.NotEnoughTopUpCreditsDialogFragment;
import mobile.app.topitup.UI.dialog.TopUpSubmissionDialogFragment;
import mobile.app.topitup.UI.dialog.UnsupportedCountryDialogFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.TopUpOffer;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.view.TopUpOperatorSpinner;

/**
 * Acts as the click listener for every generated offer button and receives the positive/negative
 * callbacks from the dialogs this screen shows.
 */
public class TopupFinalActivity extends TopitappBaseActivity implements View.OnClickListener, OnDialogDismissListener {

    private LinearLayout mDynamicLinear;
    private TextView mOffersDisabledView;
    private FrameLayout mProgressBar;
    private Button mProceedButton;
    private EditText mPhoneNumberEditText;
    private TopUpOperatorSpinner mOperatorsSpinner;
    private TextView mOperatorsSpinnerMaskButton;
    private AutoCompleteTextView mCountriesAutoCompleteTextView;

    /**
     * Display name last picked from the country list; null until the first pick, and used to
     * restore the field text when it loses focus.
     */
    private String mCurrentlySelectedCountry;
    private String mUserSimCountryCode;
    /**
     * Country code derived from the picked country; passed to the offer fetch and to every phone
     * number validation, and empty until a country is picked.
     */
    private String mUserSelectedCountryCode;
    /**
     * Calling code of the picked country, used only to build the phone number placeholder.
     */
    private String mUserCountryCallingCode;

    private ArrayList<String> mCountries = new ArrayList<>();
    /**
     * Distinct carrier names in the order they first appear in the offers; spinner positions index
     * straight into this list because the adapter wraps it.
     */
    private ArrayList<String> mOperators = new ArrayList<>();
    /**
     * Offer buttons in creation order, so button i belongs to the offer at
     * mOfferButtonsIndices.get(i).
     */
    private ArrayList<Button> mButtons = new ArrayList<>();

    private ArrayList<TopUpOffer> mTopUpOffers = new ArrayList<>();
    /**
     * Positions in mTopUpOffers of the current carrier's offers; for offers [A, B, A] and carrier
     * A this holds [0, 2], so button 1 maps to offer 2.
     */
    ArrayList<Integer> mOfferButtonsIndices = new ArrayList<>();

    private PreferencesManager mPreferences;

    /**
     * Flipped on every click of the country field; the dropdown is explicitly shown only when it
     * was false.
     */
    private boolean mShowDropdown = false;

    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Called by the EventBus for each TopUpOffersEvent once onCreate has registered this activity;
     * dispatches on the status string, and unknown statuses are ignored.
     */
    public void onEvent(TopUpOffersEvent e) {
        String status = e.getmStatus();

        switch (status) {
            case "OperatorSuccess":
                if (e.getmOperatorArray() != null) {

                    // Replaces the list reference with the event's list, so a later clearLists
                    // empties the list the event carried.
                    mTopUpOffers = e.getmOperatorArray();

                    // Detaches the old adapter first so a country with no offers leaves an empty
                    // spinner.
                    mOperatorsSpinner.setAdapter(null);
                    //only populate the spinner if offers were returned
                    if (mTopUpOffers.size() > 0) {
                        mOperatorsSpinner.setAdapter(setupOperatorsSpinnerAdapter());
                        mOperatorsSpinner.setOnItemSelectedListener(setupOperatorsSpinnerListener());
                        enableUIelementsSecondStage();
                    } else {
                        disableUIelementsSecondStage();
                        showDialog("UnsupportedCountryDialogFragment");
                    }
                }
                break;
            // Leaves the first-stage UI in place, with only the country field usable.
            case "OperatorFailure":

                break;
            // The submission dialog's positive button finishes the activity through
            // onDialogPositiveButtonPressed.
            case "TopupPostSuccess":
                showDialog("TopUpSubmissionDialogFragment");
                hideLoader();

                break;
            // Inputs are re-enabled so the user can pick another offer and retry.
            case "TopupPostFailureNotEnoughCredits":
                showDialog("NotEnoughTopUpCreditsDialogFragment");
                Toast.makeText(this, getString(R.string.topup_activity_post_failed_insufficient_credits), Toast.LENGTH_LONG).show();
                hideLoader();
                enableUIelementsAfterRequestFailed();

                break;
            case "TopupPostFailureTopupError":
                Toast.makeText(this, getString(R.string.topup_activity_post_failed_topup_error), Toast.LENGTH_LONG).show();
                hideLoader();
                enableUIelementsAfterRequestFailed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);

        mPreferences = PreferencesManager.getInstance(this);
        // Registration happens before any request can be sent so no reply event is missed; it is
        // undone in onDestroy.
        mEventBus.register(this);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.menu_item_topup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //initialize the user info and the country list
        initUserInfo();
        // The names must be loaded before the adapter is created, because the adapter wraps this
        // same list.
        mCountries.addAll(TopitupUtils.getCountryNames());

        //colour the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.topitup_status_bar_red));
        }

        //initialize all dynamic views
        mDynamicLinear = findViewById(R.id.amount_dynamic_linear);
        mOffersDisabledView = findViewById(R.id.offers_disabled_txt);

        mProgressBar = findViewById(R.id.topup_loader);

        //setup the countries autocompletetextview
        mCountriesAutoCompleteTextView = findViewById(R.id.country_spinner);
        // The adapter sorts the country list case-insensitively.
        mCountriesAutoCompleteTextView.setAdapter(setupSpinnerCountryAdapter());
        mCountriesAutoCompleteTextView.setOnItemClickListener(setupCountrySelectedListener());
        mCountriesAutoCompleteTextView.setOnFocusChangeListener(setupSpinnerCountryFocusChangeListener());
        mCountriesAutoCompleteTextView.setOnClickListener(setupSpinnerCountryOnClickListener());


        mPhoneNumberEditText = findViewById(R.id.topup_phoneNumberEditText);
        mPhoneNumberEditText.setSelection(mUserCountryCallingCode.length() - mUserCountryCallingCode.length());
        mPhoneNumberEditText.addTextChangedListener(setupPhoneTextWatcher());

        mProceedButton = findViewById(R.id.activity_topUp_proceed_btn);
        mProceedButton.setOnClickListener(setupProceedButtonOnClickListener());

        mOperatorsSpinner = findViewById(R.id.operator_spinner);
        mOperatorsSpinnerMaskButton = findViewById(R.id.activity_topup_spinner_operators_mask_btn);
        mOperatorsSpinnerMaskButton.setOnClickListener(setupOperatorsSpinnerMaskButtonOnClickListener());

        // Starts with only the country field usable.
        enableUIelementsFirstStage();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
    }

    /**
     * Shows the dialog matching a fixed tag name; when a fragment with that tag is already
     * present, no new dialog is created, and an unrecognised tag shows nothing.
     */
    private void showDialog(String tag) {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
            DialogFragment dialogFragment = null;
            switch (tag) {
                case "TopUpSubmissionDialogFragment":
                    dialogFragment = new TopUpSubmissionDialogFragment();
                    break;
                case "UnsupportedCountryDialogFragment":
                    dialogFragment = new UnsupportedCountryDialogFragment();
                    break;
                case "NotEnoughTopUpCreditsDialogFragment":
                    dialogFragment = new NotEnoughTopUpCreditsDialogFragment();
                    break;
            }
            if (dialogFragment != null) {
                // Registers the dialog under the tag, which is what the findFragmentByTag check
                // above looks for on later calls.
                dialogFragment.show(ft, tag);
            }
        }
    }

    @Override
    protected void onServiceInitiated() {
    }

    /**
     * First stage: carrier, phone and proceed are disabled and the no-offers text is shown, as
     * after a country change.
     */
    private void enableUIelementsFirstStage() {
        mOperatorsSpinner.setEnabled(false);
        mPhoneNumberEditText.setEnabled(false);
        mProceedButton.setEnabled(false);
        mOperatorsSpinnerMaskButton.setEnabled(false);
        mOffersDisabledView.setVisibility(View.VISIBLE);
    }

    /**
     * Second stage, entered when offers arrive: the carrier picker becomes usable and its mask
     * shows the select text.
     */
    private void enableUIelementsSecondStage() {
        mOperatorsSpinner.setEnabled(true);
        mOperatorsSpinnerMaskButton.setText(R.string.topup_activity_select);
        mOperatorsSpinnerMaskButton.setHint("");
        mOperatorsSpinnerMaskButton.setEnabled(true);
    }

    /**
     * Third stage, entered once a carrier is picked: the phone number can be typed.
     */
    private void enableUIelementsThirdStage() {
        mPhoneNumberEditText.setEnabled(true);
    }

    /**
     * Undoes the second stage; the select text moves into the hint so the mask looks empty while
     * offers load.
     */
    private void disableUIelementsSecondStage() {
        mOperatorsSpinner.setEnabled(false);
        mOperatorsSpinnerMaskButton.setText("");
        mOperatorsSpinnerMaskButton.setHint(getResources().getString(R.string.topup_activity_select));
        mOperatorsSpinnerMaskButton.setEnabled(false);
    }

    /**
     * Locks every input while a top-up post is pending; the proceed button is hidden separately by
     * showLoader.
     */
    private void disableUIelementsWhileRequestPending() {
        mCountriesAutoCompleteTextView.setEnabled(false);
        mOperatorsSpinner.setEnabled(false);
        mOperatorsSpinnerMaskButton.setEnabled(false);
        mPhoneNumberEditText.setEnabled(false);
    }

    /**
     * Restores every input locked by disableUIelementsWhileRequestPending.
     */
    private void enableUIelementsAfterRequestFailed() {
        mCountriesAutoCompleteTextView.setEnabled(true);
        mOperatorsSpinner.setEnabled(true);
        mOperatorsSpinnerMaskButton.setEnabled(true);
        mPhoneNumberEditText.setEnabled(true);
    }

    /**
     * The loader and the proceed button swap visibility, so the button can't be pressed twice
     * during a request.
     */
    private void showLoader() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProceedButton.setVisibility(View.INVISIBLE);
    }

    private void hideLoader() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mProceedButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a button position to its offer through the index list; an out-of-range position throws
     * IndexOutOfBoundsException, which the proceed handler catches.
     */
    private TopUpOffer getTopUpOfferForButton(int buttonId) {
        return mTopUpOffers.get(mOfferButtonsIndices.get(buttonId));
    }

    private TextWatcher setupPhoneTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the proceed button is enabled only while the text is a
                // valid number for the picked country.
                if (TopitupUtils.isValidPhoneNumber(mUserSelectedCountryCode, s.toString())) {
                    hideSoftKeyboard();
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setEnabled(false);
                }
            }
        };
    }

    /**
     * Only every other click opens the dropdown: the first click shows it and sets the flag, the
     * second just clears the flag.
     */
    private void toggleCountriesDropdown() {
        if (!mShowDropdown) {
            // The keyboard is left up before any country is picked so the user can type to filter.
            if (mCurrentlySelectedCountry != null)
                hideSoftKeyboard();
            mCountriesAutoCompleteTextView.showDropDown();
        }
        mShowDropdown = !mShowDropdown;
    }

    private void removeButtons() {
        if (mDynamicLinear != null && mDynamicLinear.getChildCount() > 0) {
            mDynamicLinear.removeAllViews();
        }
    }

    /**
     * Gives the offer buttons single selection: all are cleared, then the clicked one is selected.
     */
    @Override
    public void onClick(View v) {

        refreshButtonUI();
        v.setSelected(true);
    }

    private void refreshButtonUI() {
        for (Button b : mButtons) {
            b.setSelected(false);
        }
    }

    private View.OnClickListener setupProceedButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String number = mPhoneNumberEditText.getText().toString();

                // Checks the number again at click time, not only in the text watcher.
                if (!TopitupUtils.isValidPhoneNumber(mUserSelectedCountryCode, number)) {
                    Toast.makeText(TopupFinalActivity.this,
                            TopupFinalActivity.this.getResources().getString(R.string.toast_invalid_phone_number),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Posts for the selected offer button; the selection logic keeps one button
                    // selected after each carrier pick.
                    for (int i = 0; i < mButtons.size(); i++) {
                        if (mButtons.get(i).isSelected()) {
                            TopUpOffer offer;
                            try {
                                offer = getTopUpOfferForButton(i);
                            } catch (IndexOutOfBoundsException ieo) {
                                ieo.printStackTrace();
                                return;
                            }
                            //check if user has enough credits to top up
                            if (mPreferences.getUserCredits() < offer.credits) {
                                showDialog("NotEnoughTopUpCreditsDialogFragment");
                                return;
                            }
                            // Inputs are locked and the loader shown before posting; the result
                            // comes back as a TopupPost event handled in onEvent.
                            disableUIelementsWhileRequestPending();
                            showLoader();
                            mService.postTopup(offer.id, number);
                        }
                    }
                }
            }
        };
    }

    private View.OnClickListener setupOperatorsSpinnerMaskButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask button forwards its click to the spinner only when the spinner is
                // enabled, so it does nothing before offers load.
                if (mOperatorsSpinner != null && mOperatorsSpinner.isEnabled()) {
                    mOperatorsSpinner.performClick();
                }
            }
        };
    }

    private AdapterView.OnItemClickListener setupCountrySelectedListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter rather than mCountries because the position
                // refers to the adapter's current, possibly filtered, list.
                mCurrentlySelectedCountry = (String) mCountriesAutoCompleteTextView.getAdapter().getItem(position);
                disableUIelementsSecondStage();
                refreshCallingCodeTextAndFetchOffers(mCurrentlySelectedCountry);
                hideSoftKeyboard();
            }
        };
    }

    private AdapterView.OnItemSelectedListener setupOperatorsSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Discards the previous carrier's buttons and indices before rebuilding them.
                removeButtons();
                enableUIelementsThirdStage();

                mOfferButtonsIndices.clear();
                mButtons.clear();

                String selectedCarrier = mOperators.get(position);

                mOperatorsSpinnerMaskButton.setText(selectedCarrier);

                // Collects the positions of every offer whose carrier matches, in offer order.
                for (int i = 0; i < mTopUpOffers.size(); i++) {
                    TopUpOffer offer = mTopUpOffers.get(i);
                    if (offer.carrier.equals(selectedCarrier)) {
                        mOfferButtonsIndices.add(i);
                    }
                }
                initButtonsDynamically();

                // Turns the padded placeholder into real text: the hint "+44#############" becomes
                // the text "+44", with the cursor at its end. The hint is then cleared, so this
                // runs only on the first carrier pick after a country pick.
                if (mPhoneNumberEditText.getHint().toString().contains("#")) {
                    String phoneNumberPlaceHolder = mPhoneNumberEditText.getHint().toString().replaceAll("#", "");
                    mPhoneNumberEditText.setHint("");
                    mPhoneNumberEditText.setText(phoneNumberPlaceHolder);
                    mPhoneNumberEditText.setSelection(phoneNumberPlaceHolder.length());
                }
                mPhoneNumberEditText.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Builds one button per entry in mOfferButtonsIndices, so a carrier with no offers gets no
     * buttons.
     */
    private void initButtonsDynamically() {
        //init button params
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonsParams.setMargins(8, 0, 8, 0);

        for (int i = 0; i < mOfferButtonsIndices.size(); i++) {
            Button button = new Button(this);

            //select the first button by default
            if (i == 0)
                button.setSelected(true);
            else
                button.setSelected(false);

            //set the margins
            if (i == 0 || i == mOfferButtonsIndices.size() - 1)
                buttonsParams.setMargins(0, 0, 0, 0);
            else
                buttonsParams.setMargins(8, 0, 8, 0);

            // i is the button position, which the index list maps to the offer.
            TopUpOffer offer = getTopUpOfferForButton(i);

            // The id and tag equal the button's position, matching its index in mButtons.
            button.setId(i);
            button.setTag(i);

            String valueString;

            // Keeps only the whole part of the value, so "10.50" is shown as "10".
            if (offer.value.contains(".")) {
                valueString = offer.value.substring(0, offer.value.indexOf("."));
            } else
                valueString = offer.value;

            // The label holds the value, the currency and the credit cost, followed by a text from
            // resources.
            button.setText(valueString + " " + offer.currency + " (" + offer.credits + " " + this.getResources().getString(R.string.topup_activity_credits_dynamic_btn) + ")");
            button.setBackgroundResource(R.drawable.selector_topup_price);
            button.setMinLines(1);
            button.setMaxLines(2);
            button.setTextColor(getResources().getColor(android.R.color.white));
            button.setLayoutParams(new LinearLayout.LayoutParams(buttonsParams));
            button.setOnClickListener(this);
            mDynamicLinear.addView(button);
            mButtons.add(button);

            // The no-offers text is hidden once at least one button exists and stays visible if
            // the loop never runs.
            mOffersDisabledView.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener setupSpinnerCountryOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCountriesDropdown();
            }
        };
    }

    private View.OnFocusChangeListener setupSpinnerCountryFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Leaving the field after a pick restores the picked name, discarding any
                // half-typed filter text.
                if (!hasFocus && mCurrentlySelectedCountry != null) {
                    mCountriesAutoCompleteTextView.setText(mCurrentlySelectedCountry);
                    mCountriesAutoCompleteTextView.dismissDropDown();
                } else if (mCurrentlySelectedCountry == null) {
                    if (hasFocus)
                        mCountriesAutoCompleteTextView.setHint(R.string.topup_activity_type);
                    else
                        mCountriesAutoCompleteTextView.setHint(R.string.topup_activity_select);
                }
            }
        };
    }

    private ArrayAdapter<String> setupSpinnerCountryAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                TopupFinalActivity.this, R.layout.spinner_country_item, mCountries);

        adapter.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        return adapter;
    }

    private ArrayAdapter<String> setupOperatorsSpinnerAdapter() {

        // Adds each carrier once, without clearing first; the list is emptied only by clearLists
        // on a country change.
        if (mTopUpOffers != null && mTopUpOffers.size() > 0) {
            for (TopUpOffer offer : mTopUpOffers) {
                if (!mOperators.contains(offer.carrier)) {
                    mOperators.add(offer.carrier);
                }
            }
        }

        return new ArrayAdapter<>(
                TopupFinalActivity.this, R.layout.spinner_country_item, mOperators);
    }

    /**
     * All codes start empty until a country is picked from the list.
     */
    private void initUserInfo() {
        mUserSimCountryCode = "";
        mUserSelectedCountryCode = "";
        mUserCountryCallingCode = "";
    }

    /**
     * Handles a country pick: derives both codes, resets every list, button and stage, then
     * requests offers. The reply arrives as an OperatorSuccess or OperatorFailure event.
     */
    private void refreshCallingCodeTextAndFetchOffers(String country) {
        mUserSelectedCountryCode = TopitupUtils.getCountryCodeFromDisplayName(country);
        mUserCountryCallingCode = TopitupUtils.getCountryCallingCodeFromDisplayName(this, country);
        clearLists();
        removeButtons();
        enableUIelementsFirstStage();

        mService.getTopupsByCountryCode(mUserSelectedCountryCode);

        // The placeholder is "+" plus the calling code, padded with '#' to 15 characters after the
        // '+'; the code "44" gets 13 of them. A code of 15 or more characters gets none.
        String phoneNumberPlaceHolder = "+" + mUserCountryCallingCode;

        //pad the hint with '#' up to 15 characters after the '+'
        for (int i = 0; i < (15 - mUserCountryCallingCode.length()); i++) {
            phoneNumberPlaceHolder += "#";
        }
        // Emptying the text makes the new placeholder hint visible.
        mPhoneNumberEditText.setText("");
        mPhoneNumberEditText.setHint(phoneNumberPlaceHolder);
    }

    /**
     * Empties the offers, carriers, buttons and indices together so their shared positions stay in
     * step.
     */
    private void clearLists() {
        if (mOperators != null) {
            mOperators.clear();
        }
        if (mButtons != null) {
            mButtons.clear();
        }
        if (mTopUpOffers != null) {
            mTopUpOffers.clear();
        }
        if (mOfferButtonsIndices != null) {
            mOfferButtonsIndices.clear();
        }
    }

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {
        // Only the submission dialog's positive button closes the screen; the other dialogs leave
        // it open.
        if (dialogClass.equals(TopUpSubmissionDialogFragment.class))
            finish();
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        //do nothing
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window's decor view token, so the keyboard is hidden whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
