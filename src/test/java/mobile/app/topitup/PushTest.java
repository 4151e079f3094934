package mobile.app.topitup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;
import mobile.app.topitup.UI.activity.SettingsActivity;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentFirst;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.service.OfferWallIntentService;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as Android delivers them: the GCM broadcast to OfferWallReceiver, then the
 * OfferWallIntentService it starts, with the data the backend sent; and the notifications setting:
 * kept, obeyed by pushes, sent to the server and applied again after registration.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest extends AppTest {

    private PreferencesManager preferences;
    private ShadowNotificationManager notifications;

    @Before
    public void getPreferencesAndNotifications() {
        preferences = PreferencesManager.getInstance(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushesUpdateCreditsNotifyAndReachTheMainScreen() throws Exception {
        String msisdn = "+447700900511";
        TestSupport.registeredUser(app, msisdn);
        backend.setCredits(msisdn, 1000);
        MainActivity main = TestSupport.open(MainActivity.class, null).get();
        TestSupport.waitFor("the credits", () -> preferences.getUserCredits() == 1000);

        // A referrer's share of an offer: credits and level-1 credits go up, the user is told.
        backend.addEvent(msisdn, "adw-tree", 20);
        Map<String, String> share = lastPush(msisdn);
        assertEquals("1", share.get("depth"));
        deliver(share);
        assertEquals(1020, preferences.getUserCredits());
        assertEquals(20, preferences.getMultilevelLevel1Credits());
        assertEquals(List.of("20 credits earned"), texts());
        TestSupport.waitFor("the new credits on screen", () ->
                TestSupport.screenText(main.getWindow().getDecorView()).startsWith("1020\n"));

        // A top-up settled by the operator.
        Robolectric.buildService(RequestsHandlingService.class).create().bind().get().postTopup("gb-vod-5", "+447911123456");
        TestSupport.waitFor("the top-up push", () -> "topup".equals(lastPush(msisdn).get("type")));
        deliver(lastPush(msisdn));
        // (A notification's id is the second it is posted in: it may replace the one before.)
        List<String> shown = texts();
        assertTrue(shown.contains("Your top-up of 5.0 GBP to +447911123456 was successful."));
        // The push makes the main screen ask for the credits again; that answer comes first.
        TestSupport.waitFor("the credits after the top-up", () -> preferences.getUserCredits() == backend.credits(msisdn));

        // A push without a type changes nothing here; the main screen asks the server again.
        backend.setCredits(msisdn, 777);
        deliver(Map.of("collapse_key", "do_not_collapse"));
        assertEquals(shown, texts());
        TestSupport.waitFor("the server's credits on screen", () ->
                TestSupport.screenText(main.getWindow().getDecorView()).startsWith("777\n"));
    }

    @Test
    public void notificationSwitchIsKeptObeyedAndRestoredAfterReinstall() throws Exception {
        // A new user each run: the server keeps its preferences for the JVM's lifetime.
        String number = "74009" + (10000 + new Random().nextInt(90000));
        String msisdn = "+44" + number;
        // The device keeps its id when the app is installed again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "t2-device-512");
        TestSupport.registeredUser(app, msisdn);
        MainActivity main = TestSupport.open(MainActivity.class, null).get();
        shadowOf(main).clickMenuItem(MainActivity.MENU_ITEM_SETTINGS);
        Intent settings = shadowOf(main).getNextStartedActivity();
        Switch toggle = TestSupport.open(SettingsActivity.class, settings).get()
                .findViewById(R.id.settings_notifications_switch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(preferences.isNotificationEnabled());
        Switch reopened = TestSupport.open(SettingsActivity.class, settings).get()
                .findViewById(R.id.settings_notifications_switch);
        assertFalse(reopened.isChecked());

        // Pushes change the credits but stay silent; the changed levels go to the server with the setting.
        backend.addEvent(msisdn, "VIDEO", 5);
        deliver(lastPush(msisdn));
        backend.addEvent(msisdn, "adw-tree", 30);
        deliver(lastPush(msisdn));
        assertEquals(0, notifications.size());
        assertEquals(30, preferences.getMultilevelLevel1Credits());
        TestSupport.waitFor("the setting on the server", () ->
                backend.preferences(msisdn).contains("\"notifications\":false"));

        // Reinstalled on the same device: registration brings the server's preferences back.
        app.getSharedPreferences("topitup_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(preferences.isNotificationEnabled());
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperator("23410");
        telephony.setSimCountryIso("gb");
        RegistrationActivity registration = TestSupport.open(RegistrationActivity.class, null).get();
        TestSupport.waitFor("the number screen", () -> registration.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof RegistrationFlashCallFragmentFirst);
        ((EditText) registration.findViewById(R.id.registration_new_code_editText)).setText(number);
        registration.findViewById(R.id.registration_new_proceed_btn).performClick();
        TestSupport.waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runUntil("the server's preferences", () -> preferences.getMultilevelLevel1Credits() == 30);
        assertEquals(backend.token(msisdn), preferences.getAuthToken());
        assertFalse(preferences.isNotificationEnabled());
    }

    /** The GCM broadcast as Android sends it, then the service the receiver starts. */
    private void deliver(Map<String, String> data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        data.forEach(push::putExtra);
        while (shadowOf(app).getNextStartedService() != null) {
            // services the screens started before
        }
        app.sendOrderedBroadcast(push, null);
        TestSupport.waitFor("the push", () -> true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OfferWallIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(OfferWallIntentService.class, started).create().handleIntent().destroy();
    }

    private Map<String, String> lastPush(String msisdn) {
        List<Map<String, String>> pushes = backend.pushes(msisdn);
        return pushes.get(pushes.size() - 1);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications.getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }
}
