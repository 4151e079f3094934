/*
 * Drives RegistrationActivity through its fragments in fragment_container, with telephony state
 * and backend records arranged beforehand. The activity and telephony fields are shared by the
 * helpers: start must run before any of them, because each one reads activity. confirm and
 * failureDialog reset ShadowAlertDialog after use, so the next wait for a latest dialog only sees
 * a newly shown one. newSmsCode tells codes apart by reference against the code read before the
 * request. oneInNetwork gives a number one referral member, and the tests later wait for that
 * value to arrive through the server's preferences.
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.time.Duration;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;
import mobile.app.topitup.UI.dialog.PhoneConfirmationDialogFragment;
import mobile.app.topitup.UI.fragment.RegistrationFailedFragment;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentFirst;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.topitup.UI.fragment.RegistrationSMSFragment;
import mobile.app.topitup.UI.fragment.RegistrationSuccessFragment;
import mobile.app.topitup.application.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration from the screen the launcher sends a new user to: by SMS (no SIM card),
 * by flash call (SIM card ready), an already known device, and the push registration that follows;
 * the SMS path ends on the main screen a registered user starts on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegistrationTest extends AppTest {

    /**
     * Set up before each test; operator "23410" is what the SMS test later expects the backend to
     * hold as "234/10".
     */
    private ShadowTelephonyManager telephony;
    /**
     * Assigned by start(); every helper below reads it.
     */
    private RegistrationActivity activity;

    @Before
    public void setNetworkOperator() throws Exception {
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperator("23410");
    }

    @Test
    public void smsRegistrationEndsOnMainScreenWithTokenAndPushToken() throws Exception {
        // With no SIM and no SIM country, no country code is known until the user picks one.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        oneInNetwork("+447400100201");
        start();
        // No SIM country and none chosen yet: the number can't be checked.
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText("7400100201");
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        assertEquals(app.getString(R.string.dialog_invalid_phone_number_entered_alert), ShadowToast.getTextOfLatestToast());
        // The user types into the country field and taps the one suggestion left.
        AutoCompleteTextView countries = activity.findViewById(R.id.country_spinner);
        countries.requestFocus();
        countries.setText("United King");
        // The wait ends only once the typed prefix filters the list to a single entry.
        TestSupport.waitFor("the suggestion", () -> countries.isPopupShowing() && countries.getAdapter().getCount() == 1);
        ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Clicking child 0 of the popup's list selects the suggestion, which fills the country
        // name and sets the +44 code shown.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("United Kingdom", countries.getText().toString());
        assertEquals("+44", ((TextView) activity.findViewById(R.id.country_code_text)).getText().toString());

        // Snapshot taken before Next so newSmsCode can tell the code this request sends from an
        // older one; it may be null.
        String before = backend.lastSmsCode("+447400100201");
        confirm("7400100201");
        String code = newSmsCode("+447400100201", before);
        ((EditText) activity.findViewById(R.id.registration_sms_code_editTxt)).setText(code);
        activity.findViewById(R.id.verify_pin_btn).performClick();

        TestSupport.runUntil("the success screen", () -> shown() instanceof RegistrationSuccessFragment);
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        assertEquals(backend.token("+447400100201"), preferences.getAuthToken());
        // The number is stored with 00 in place of the plus, e.g. "+447400100201" becomes
        // "00447400100201".
        assertEquals("00447400100201", preferences.getUserMsisdn());
        // peek leaves the start queued so the next line can take it.
        TestSupport.runUntil("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three more seconds the queue is empty, so MainActivity was started exactly once.
        assertNull("the main screen opens once", shadowOf(activity).getNextStartedActivity());
        // The server's preferences (the number's referral network) are applied.
        TestSupport.waitFor("the server's preferences", () -> preferences.getMultilevelLevel1People() == 1);

        // Push registration: the stand-in's token and the network's MCC/MNC reach the backend.
        TestSupport.waitFor("the push token on the backend", () -> backend.gcm("+447400100201") != null);
        assertEquals(preferences.getGcmRegistrationId(), backend.gcm("+447400100201"));
        // The operator code "23410" set before the test reaches the backend split as "234/10".
        assertEquals("234/10", backend.network("+447400100201"));

        MainActivity main = TestSupport.open(MainActivity.class, next).get();
        BannerAdView1373235031 banner = main.findViewById(R.id.banner);
        String credits = backend.credits("+447400100201") + "\n";
        // Waits until a banner ad has loaded and the screen text begins with the backend's credits
        // followed by a newline.
        TestSupport.waitFor("credits and banner", () -> banner.currentAd != null
                && TestSupport.screenText(main.getWindow().getDecorView()).startsWith(credits));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.main_view_pager)).getAdapter().getCount());
        System.out.println("=== Main screen after registration ===\n"
                + TestSupport.screenText(main.getWindow().getDecorView()));
        // Native graphics mode from the class annotation lets the screenshot render real pixels.
        TestSupport.savePng(main, new File("target/screen-registered-main.png"));
    }

    @Test
    public void wrongCodeFailsWithRetryAndEditAndInputsAreChecked() throws Exception {
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        telephony.setSimCountryIso("gb");
        start();
        // An empty number gives the invalid-number toast.
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        assertEquals(app.getString(R.string.dialog_invalid_phone_number_entered_alert), ShadowToast.getTextOfLatestToast());
        // Resetting makes the next assertion see a new toast rather than the one just shown.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText("12345");
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        assertEquals(app.getString(R.string.dialog_invalid_phone_number_entered_alert), ShadowToast.getTextOfLatestToast());

        // Next tapped twice: one confirmation.
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText("7400100202");
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one PhoneConfirmationDialogFragment is in the fragment manager after the double
        // tap.
        assertEquals(1, confirmations());
        String before = backend.lastSmsCode("+447400100202");
        confirm("7400100202");
        String first = newSmsCode("+447400100202", before);
        // Verify with an empty code field gives the code-entered alert instead of calling the
        // server.
        activity.findViewById(R.id.verify_pin_btn).performClick();
        assertEquals(app.getString(R.string.registration_code_entered_alert), ShadowToast.getTextOfLatestToast());

        enterWrongCode();
        TextView phone = activity.findViewById(R.id.registration_failed_phone_txt);
        // The failure screen shows the number formatted with spaces as a hint.
        assertEquals("+44 7400 100202", phone.getHint().toString());
        activity.findViewById(R.id.registration_failed_retry_btn).performClick();
        // Retry must send a newer code than first, compared by reference.
        newSmsCode("+447400100202", first);
        enterWrongCode();
        activity.findViewById(R.id.registration_failed_edit_number_btn).performClick();
        TestSupport.runUntil("step one", () -> shown() instanceof RegistrationFlashCallFragmentFirst);
        // Going back to edit the number leaves no token saved (an empty string).
        assertEquals("", PreferencesManager.getInstance(app).getAuthToken());
    }

    @Test
    public void flashCallVerifiesNumberAndAuthenticates() throws Exception {
        telephony.setSimCountryIso("gb");
        oneInNetwork("+447400100203");
        start();
        confirm("7400100203");
        // The flash-call screen shows the number in its plus-prefixed form.
        TestSupport.runUntil("the call screen", () -> shown() instanceof RegistrationFlashCallFragmentSecond);
        assertEquals("+447400100203", ((TextView) activity.findViewById(R.id.user_msisdn_txt)).getText().toString());
        TestSupport.runUntil("the success screen", () -> shown() instanceof RegistrationSuccessFragment);
        assertEquals(backend.token("+447400100203"), PreferencesManager.getInstance(app).getAuthToken());
        TestSupport.runUntil("the main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor("the server's preferences",
                () -> PreferencesManager.getInstance(app).getMultilevelLevel1People() == 1);
    }

    @Test
    public void failedFlashCallOffersSmsOrStepOne() throws Exception {
        telephony.setSimCountryIso("gb");
        // An unreachable number makes the flash call fail, which brings up the failure dialog.
        backend.markUnreachable("+447400100204");
        start();
        confirm("7400100204");
        // The positive answer falls back to the SMS screen.
        failureDialog("+447400100204").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runUntil("the SMS screen", () -> shown() instanceof RegistrationSMSFragment);

        // No SMS reaches the number either: the screen times out, the number is edited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        TestSupport.waitFor("the failure screen", () -> shown() instanceof RegistrationFailedFragment);
        assertEquals(app.getString(R.string.registration_time_out_alert), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.registration_failed_edit_number_btn).performClick();
        TestSupport.waitFor("step one", () -> shown() instanceof RegistrationFlashCallFragmentFirst);
        confirm("7400100204");
        // The negative answer returns to step one without the SMS screen.
        failureDialog("+447400100204").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.runUntil("step one", () -> shown() instanceof RegistrationFlashCallFragmentFirst);
    }

    @Test
    public void knownDeviceGetsItsTokenAtOnce() {
        telephony.setSimCountryIso("gb");
        oneInNetwork("+447400100205");
        // With this device id already registered, the server returns the token without sending an
        // SMS, so lastSmsCode stays null below.
        String token = backend.registerUser(PreferencesManager.getInstance(app).getUserDeviceId(), "+447400100205");
        start();
        confirm("7400100205");
        TestSupport.runUntil("the success screen", () -> shown() instanceof RegistrationSuccessFragment);
        assertEquals(token, PreferencesManager.getInstance(app).getAuthToken());
        assertTrue(PreferencesManager.getInstance(app).isUserRegistered());
        assertNull(backend.lastSmsCode("+447400100205"));
        TestSupport.runUntil("the server's preferences", () -> PreferencesManager.getInstance(app).getMultilevelLevel1People() == 1);
    }

    /** The number is registered on another phone and one friend joined its network. */
    private void oneInNetwork(String msisdn) {
        backend.registerUser("another-phone-" + msisdn, msisdn);
        backend.registerUser("friend-phone-" + msisdn, msisdn + "9");
        // The friend's number is the given one with a 9 appended, e.g. "+4474001002019"; joining
        // with the referrer code makes it the one level-1 member.
        backend.joinNetwork(msisdn + "9", backend.referrerCode(msisdn));
    }

    private void start() {
        // The activity is opened with window focus, and the wait makes sure step one is in place
        // before any helper looks up its views.
        activity = TestSupport.open(RegistrationActivity.class, null).windowFocusChanged(true).get();
        TestSupport.waitFor("step one", () -> shown() instanceof RegistrationFlashCallFragmentFirst);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the number, taps Next and answers Yes in the confirmation dialog. */
    private void confirm(String number) {
        ((EditText) activity.findViewById(R.id.registration_new_code_editText)).setText(number);
        activity.findViewById(R.id.registration_new_proceed_btn).performClick();
        TestSupport.waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message starts with the full number, e.g. "+447400100201" for
        // "7400100201".
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("+44" + number));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cleared so the next wait for a dialog is not satisfied by this one.
        ShadowAlertDialog.reset();
    }

    /**
     * Waits for the SMS screen and the code the gateway sent after the one given (each code sent
     * is its own String, so a new one is told apart even with the same digits).
     */
    private String newSmsCode(String msisdn, String before) {
        TestSupport.runUntil("the SMS screen and a new code", () -> shown() instanceof RegistrationSMSFragment
                && backend.lastSmsCode(msisdn) != before);
        return backend.lastSmsCode(msisdn);
    }

    private int confirmations() {
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Dialog fragments are counted by type among all fragments the manager holds.
            count += fragment instanceof PhoneConfirmationDialogFragment ? 1 : 0;
        }
        return count;
    }

    private AlertDialog failureDialog(String msisdn) {
        TestSupport.runUntil("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failure message ends with a blank line followed by the number.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\n" + msisdn));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PhoneConfirmationFailureDialog"));
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** The gateway's codes never start with 0. */
    private void enterWrongCode() {
        ((EditText) activity.findViewById(R.id.registration_sms_code_editTxt)).setText("0000");
        // Per the comment above, 0000 can never match a sent code, so this always leads to the
        // failure screen.
        activity.findViewById(R.id.verify_pin_btn).performClick();
        TestSupport.runUntil("the failure screen", () -> shown() instanceof RegistrationFailedFragment);
    }
}
