/*
 * Drives the top-up screen the way a user would. The user is registered with a credit balance on
 * the test backend, and the main screen is opened until its stored credits match. The top-up
 * screen is then opened with window focus. pickCountry types into the country field and taps the
 * dropdown entry; pickOperator waits for the operator mask to be enabled, taps the operator and
 * waits for its offers. Dialogs are found by fragment tag through waitForDialog or dialog. Results
 * are read back from the backend's credits and pushes.
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.TopupFinalActivity;
import mobile.app.topitup.application.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Top-up: the main screen's Top-up button opens TopupFinalActivity; country, operator,
 * offer and number go to the backend stand-in (offers of stubs/backend/topups.json).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopupTest extends AppTest {

    /**
     * A valid number and an affordable offer complete the submission and charge the backend.
     */
    @Test
    public void topUpIsSubmittedAndTheScreenCloses() throws Exception {
        String user = "+447700900301";
        // Each test uses its own fixed number, so the backend balances stay apart.
        TopupFinalActivity activity = openTopup(user, 1000);
        pickCountry(activity, "United Kingdom");
        pickOperator(activity, "Vodafone UK");
        LinearLayout offers = activity.findViewById(R.id.amount_dynamic_linear);
        // One line per offer button, from the operator's offers.
        assertEquals("1 GBP (90 credits)\n5 GBP (450 credits)\n10 GBP (880 credits)\n", TestSupport.screenText(offers));

        // Child 1 is the second offer, 5 GBP for 450 credits.
        offers.getChildAt(1).performClick();
        EditText number = activity.findViewById(R.id.topup_phoneNumberEditText);
        Button proceed = activity.findViewById(R.id.activity_topUp_proceed_btn);
        // The number is checked as it is typed. The 8-character partial number keeps Proceed
        // disabled until the full number is entered.
        number.setText("+4474001");
        assertFalse("an invalid number keeps Proceed disabled", proceed.isEnabled());
        number.setText("+447400123456");
        assertTrue(proceed.isEnabled());
        System.out.println("=== Top-up ===\n" + TestSupport.screenText(activity.getWindow().getDecorView()));
        TestSupport.savePng(activity, new File("target/screen-topup.png"));

        proceed.performClick();
        // The submission dialog appears only after the backend has answered, so the checks below
        // see the charge.
        AlertDialog submitted = waitForDialog(activity, "TopUpSubmissionDialogFragment");
        // 1000 - 450 = 550.
        assertEquals("the 5 GBP offer is paid", 550, backend.credits(user));
        // The last push recorded for the user carries the number typed, not the user's own number.
        List<Map<String, String>> pushes = backend.pushes(user);
        assertEquals("+447400123456", pushes.get(pushes.size() - 1).get("msisdn"));
        // Confirming the dialog closes the screen once the looper runs.
        submitted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Covers both refusals: one by the app's own balance check and one by the server.
     */
    @Test
    public void tooFewCreditsAreRefusedLocallyAndByTheServer() {
        String user = "+447700900302";
        TopupFinalActivity activity = openTopup(user, 1000);
        pickCountry(activity, "United Kingdom");
        pickOperator(activity, "EE");
        LinearLayout offers = activity.findViewById(R.id.amount_dynamic_linear);
        Button proceed = activity.findViewById(R.id.activity_topUp_proceed_btn);
        ((EditText) activity.findViewById(R.id.topup_phoneNumberEditText)).setText("+447400123457");

        // 20 GBP costs 1750: the app's own check refuses it at once, nothing is sent.
        offers.getChildAt(2).performClick();
        // The check is local and synchronous, so a single idle shows the dialog.
        proceed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog(activity, "NotEnoughTopUpCreditsDialogFragment");
        assertEquals(View.VISIBLE, proceed.getVisibility());
        // No toast means no request was sent.
        assertNull(ShadowToast.getLatestToast());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button dismisses the dialog fragment itself.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NotEnoughTopUpCreditsDialogFragment"));

        // The credits were spent elsewhere meanwhile: the app still counts 1000, the server says 403.
        backend.setCredits(user, 100);
        // 5 GBP costs 450, within the 1000 the app still believes it has, so the request goes to
        // the server.
        offers.getChildAt(1).performClick();
        proceed.performClick();
        // The server's refusal shows the same dialog as the local check, plus a toast.
        waitForDialog(activity, "NotEnoughTopUpCreditsDialogFragment");
        assertEquals(activity.getString(R.string.topup_activity_post_failed_insufficient_credits),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, proceed.getVisibility());
        // The refused request leaves the backend balance at 100.
        assertEquals(100, backend.credits(user));
        assertFalse(activity.isFinishing());
        assertInputsEnabled(activity);
    }

    /**
     * A country without offers gets a dialog. A failed operator request gets a toast and no
     * charge.
     */
    @Test
    public void countryWithoutOffersAndServerError() {
        String user = "+447700900303";
        TopupFinalActivity activity = openTopup(user, 1000);
        pickCountry(activity, "Germany");
        // No offers exist for this country, so the operator mask stays disabled.
        AlertDialog unsupported = waitForDialog(activity, "UnsupportedCountryDialogFragment");
        assertFalse(activity.findViewById(R.id.activity_topup_spinner_operators_mask_btn).isEnabled());
        unsupported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the unsupported-country dialog keeps the screen open for another choice.
        assertFalse(activity.isFinishing());

        // SFR's only offer ends in an operator error: the server answers 500, nothing is charged.
        pickCountry(activity, "France");
        // Picking a new country after the dialog shows the screen recovers its flow.
        pickOperator(activity, "SFR");
        ((EditText) activity.findViewById(R.id.topup_phoneNumberEditText)).setText("+33612345678");
        activity.findViewById(R.id.activity_topUp_proceed_btn).performClick();
        TestSupport.waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.topup_activity_post_failed_topup_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_topUp_proceed_btn).getVisibility());
        // The 500 leaves the balance where openTopup set it.
        assertEquals(1000, backend.credits(user));
        // No submission dialog is shown for a failed request.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TopUpSubmissionDialogFragment"));
        assertInputsEnabled(activity);
    }

    /** After a refused top-up the user can change the country, the operator and the number. */
    private static void assertInputsEnabled(TopupFinalActivity activity) {
        // Country field, operator mask and number field must all be usable again.
        for (int id : new int[] {R.id.country_spinner, R.id.activity_topup_spinner_operators_mask_btn, R.id.topup_phoneNumberEditText}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    /** A registered user with these credits opens the top-up screen from the main screen. */
    private TopupFinalActivity openTopup(String user, int credits) {
        // The backend balance is set after registration, since the user only exists from then on.
        TestSupport.registeredUser(app, user);
        backend.setCredits(user, credits);
        MainActivity main = TestSupport.open(MainActivity.class, null).get();
        PreferencesManager preferences = PreferencesManager.getInstance(main);
        // The local check compares against the stored credits, so the test waits until they match
        // the backend.
        TestSupport.waitFor("the credits", () -> preferences.getUserCredits() == credits);

        // The click only records the intent; the screen is opened from it below.
        main.findViewById(R.id.main_topup_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TopupFinalActivity.class.getName(), next.getComponent().getClassName());
        // Android gives the new window the focus once it is shown (the country dropdown needs it).
        return TestSupport.open(TopupFinalActivity.class, next).windowFocusChanged(true).get();
    }

    /** Types the country into its field and taps it in the dropdown of matching names. */
    private static void pickCountry(TopupFinalActivity activity, String country) {
        // The country picker is an AutoCompleteTextView, filled by typing.
        AutoCompleteTextView field = activity.findViewById(R.id.country_spinner);
        // The dropdown only shows for a focused field.
        field.requestFocus();
        field.setText(country);
        // Filtering runs asynchronously. The list must show and have child views before an entry
        // can be tapped.
        TestSupport.waitFor("the countries matching " + country, () -> field.isPopupShowing()
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView().getChildCount() > 0);
        tapListItem(country);
    }

    /** Waits for the country's offers, opens the operator list through its mask and taps the operator. */
    private static void pickOperator(TopupFinalActivity activity, String operator) {
        // The operator choice opens through this mask view, and its text becomes the chosen
        // operator.
        TextView mask = activity.findViewById(R.id.activity_topup_spinner_operators_mask_btn);
        // The mask is enabled only once the country's operators have loaded.
        TestSupport.waitFor("the operators", mask::isEnabled);
        mask.performClick();
        tapListItem(operator);
        // The mask's text changing to the operator name marks that its offers are in place.
        TestSupport.waitFor("the offers of " + operator, () -> operator.equals(mask.getText().toString()));
    }

    /** Taps an entry of the dropdown list showing. */
    private static void tapListItem(String text) {
        // The most recent list popup is the dropdown just opened.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue("a dropdown is showing", popup != null && popup.isShowing());
        ListView list = popup.getListView();
        // Entries are matched by their string form against the adapter, not by position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // ListView only holds views for visible rows, so the adapter index is shifted by
                // the first visible position.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no adapter entry matches the text.
        throw new AssertionError(text + " is not in the list");
    }

    /**
     * For dialogs shown after a server answer; waits for the fragment to be added.
     */
    private static AlertDialog waitForDialog(TopupFinalActivity activity, String tag) {
        TestSupport.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return dialog(activity, tag);
    }

    /**
     * Asserts the fragment exists and its dialog is showing before casting it.
     */
    private static AlertDialog dialog(TopupFinalActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " is showing", fragment != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }
}
