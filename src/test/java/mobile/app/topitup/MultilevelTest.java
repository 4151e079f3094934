/*
 * Exercises the referral network screen and registration through an install referrer. The first
 * test builds a network on the backend, stores level credits in PreferencesManager and registers
 * one share target. It then opens MultilevelActivity from the main screen and checks the per-level
 * and total figures, the share chooser, and the invite icon after the server refuses this device.
 * The second test delivers the store's install-referrer broadcast, registers through
 * RegistrationActivity, and waits until the backend counts the new user in the referrer's level 1.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Random;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.MultilevelActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;
import mobile.app.topitup.application.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Referral network: the network screen opened from the offers page shows people and
 * credits per level and in total, the invite button shares the user's invitation link, and a
 * referred user's registration joins the referrer's network.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultilevelTest extends AppTest {

    private static final Random RANDOM = new Random();

    /** A British mobile number of this run's own. */
    private static String newNumber() {
        // Yields "+447400" plus six digits from 100000 to 999999; nextInt returning 23456 gives
        // "+447400123456".
        return "+447400" + (100000 + RANDOM.nextInt(900000));
    }

    /** A user of another device, registered on the backend; returns the number. */
    private String otherUser() {
        String msisdn = newNumber();
        // The device id is built from the number, so each other user gets a distinct device on the
        // backend.
        backend.registerUser("t4-device-" + msisdn, msisdn);
        return msisdn;
    }

    @Test
    public void networkScreenShowsLevelsAndTotalsAndSharesTheInvitation() throws Exception {
        String me = newNumber();
        TestSupport.registeredUser(app, me);
        String myCode = backend.referrerCode(me);
        // Two friends joined me and a friend of one of them joined him; nobody is on level 3 yet.
        String friend = otherUser();
        // Level 1 gets friend and one more user, level 2 the user who joined with friend's code,
        // level 3 nobody: the 2, 1 and 0 people asserted below.
        backend.joinNetwork(friend, myCode);
        backend.joinNetwork(otherUser(), myCode);
        backend.joinNetwork(otherUser(), backend.referrerCode(friend));
        // The level credits the network's pushes have stored.
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        preferences.setMultilevelLevel1Credits(40);
        preferences.setMultilevelLevel2Credits(12);
        // A share target on the phone.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // One activity accepting ACTION_SEND of text/plain, so the chooser later has exactly this
        // target and no extra initial intents.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, send);

        Activity main = TestSupport.open(MainActivity.class, null).get();
        main.findViewById(R.id.earn_credits_multilevel_layout).performClick();
        // The click only records the start of MultilevelActivity, so the test opens that screen
        // itself from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MultilevelActivity.class.getName(), next.getComponent().getClassName());
        MultilevelActivity screen = TestSupport.open(MultilevelActivity.class, next).get();
        TextView level1 = screen.findViewById(R.id.multilevel_level_1_person_credits);
        // The network figures load asynchronously; the level-1 text gains "credits" once they
        // arrive.
        TestSupport.waitFor("the network", () -> level1.getText().toString().contains("credits"));

        assertEquals("2 people, 40 credits", level1.getText().toString());
        assertEquals("1 people, 12 credits", text(screen, R.id.multilevel_level_2_person_credits));
        assertEquals("0 people, 0 credits", text(screen, R.id.multilevel_level_3_person_credits));
        // 3 = 2 + 1 + 0 people; 52 = 40 + 12 + 0 credits.
        assertEquals("3", text(screen, R.id.multilevel_network_people_counter));
        assertEquals("52", text(screen, R.id.multilevel_total_credits));
        assertEquals(2, ((GridView) screen.findViewById(R.id.multilevel_level1_gridview)).getAdapter().getCount());
        // Level 2 has a person, so its empty note is hidden, while level 3's is shown.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.multilevel_no_persons_level2).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multilevel_no_persons_level3).getVisibility());
        System.out.println(TestSupport.screenText(screen.getWindow().getDecorView()));
        TestSupport.savePng(screen, new File("target/screen-multilevel.png"));

        screen.findViewById(R.id.topup_proceeded_relative).performClick();
        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity still returns it.
        TestSupport.waitFor("the share chooser", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT carries the share aimed at the chat activity; its text must end with the
        // invitation path and this user's referrer code.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chat, share.getComponent());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("/referral/invite_" + myCode));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(0, others.length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.multilevel_invite_icon).getVisibility());

        // The number moved to another phone: the server refuses this one, the spinner goes away.
        backend.registerUser("another-phone-" + me, me);
        // With the number now registered to another device, a second tap must still end with the
        // invite icon visible again.
        screen.findViewById(R.id.topup_proceeded_relative).performClick();
        TestSupport.waitFor("the invite icon", () -> screen.findViewById(R.id.multilevel_invite_icon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void referredUsersRegistrationJoinsTheReferrersNetwork() throws Exception {
        String referrer = otherUser();
        String me = newNumber();
        // This device's number is known to the backend (registered before, app data since cleared).
        backend.registerUser(PreferencesManager.getInstance(app).getUserDeviceId(), me);
        // The store hands the invitation's install referrer over when the app is installed.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "topitapp_" + backend.referrerCode(referrer)));
        // Runs the main looper so the app's receiver stores the referrer before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored referrer is the code without its "topitapp_" prefix.
        assertEquals(backend.referrerCode(referrer), PreferencesManager.getInstance(app).getInstallReferrer());
        // Sets the SIM country before registration, where the number is entered without its "+44".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");

        Activity main = TestSupport.open(MainActivity.class, null).get();
        // Here the main screen starts RegistrationActivity, which the test opens from that
        // recorded intent.
        RegistrationActivity registration = TestSupport.open(RegistrationActivity.class,
                shadowOf(main).getNextStartedActivity()).get();
        TestSupport.waitFor("the registration screen", () -> registration.findViewById(R.id.registration_new_code_editText) != null);
        ((EditText) registration.findViewById(R.id.registration_new_code_editText)).setText(me.substring(3));
        registration.findViewById(R.id.registration_new_proceed_btn).performClick();
        // Idles the looper so the confirmation dialog shows before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The referrer's level-1 count on the backend reaches 1 once the registration carries the
        // install referrer.
        TestSupport.waitFor("the referral", () -> people1(referrer) == 1);
        TestSupport.waitFor("the registration", () -> registration.getSupportFragmentManager()
                .findFragmentByTag("RegistrationSuccessFragment") != null);
    }

    /**
     * Reads "people1" from the JSON the backend returns for the user; any parse error is rethrown
     * as an AssertionError.
     */
    private int people1(String user) {
        try {
            return new JSONObject(backend.preferences(user)).getInt("people1");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
