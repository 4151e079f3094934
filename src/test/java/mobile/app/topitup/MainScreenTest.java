/*
 * Checks the main screen that a registered user reaches through the launcher intent, and the
 * transaction history on its activity page. The first test waits for the backend's credit count on
 * screen, checks the pager's three pages, and checks that the top-up button and the settings item
 * start their activities. The second seeds earned-credit events on the backend and posts three
 * top-ups through RequestsHandlingService. It then compares each history row's text and icon and
 * checks that a top-up settled while the screen was away replaces its pending row.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.SettingsActivity;
import mobile.app.topitup.UI.activity.TopupFinalActivity;
import mobile.app.topitup.UI.fragment.TopupActivityPageFragment;
import mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and the transaction history on its activity page, for a
 * registered user opening the app from the launcher.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest extends AppTest {

    /**
     * Asks the package manager for the launcher intent of the app's package, so MainActivity
     * starts as it would from the home screen; the returned controller lets a test drive the
     * lifecycle later, as the history test does.
     */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager()
                .getLaunchIntentForPackage("mobile.app.topitup");
        return TestSupport.open(MainActivity.class, launch);
    }

    @Test
    public void mainScreenShowsServerCreditsPagesAndWaysOut() throws Exception {
        String msisdn = "+447700900501";
        TestSupport.registeredUser(app, msisdn);
        backend.setCredits(msisdn, 735);
        MainActivity main = launch().get();
        View screen = main.getWindow().getDecorView();

        // The credits are the first line of the screen text, so text starting with "735\n" shows
        // the backend's value has arrived; the newline keeps a figure such as 7350 from matching.
        TestSupport.waitFor("the server's credits", () -> TestSupport.screenText(screen).startsWith("735\n"));
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        List<String> pages = new ArrayList<>();
        // Class names are collected in the fragment manager's order, so the next assertion checks
        // both which pages exist and their order.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            pages.add(page.getClass().getSimpleName());
        }
        assertEquals(List.of("TopupOfferListPageFragment", "TopupOfferwallAppsFragment", "TopupActivityPageFragment"), pages);
        assertEquals("Activity", pager.getAdapter().getPageTitle(MainActivity.PAGE_ACTIVITY).toString());
        String text = TestSupport.screenText(screen);
        System.out.println("=== Main screen ===\n" + text);
        TestSupport.savePng(main, new File("target/screen-main.png"));

        // getNextStartedActivity takes the intent it returns off the recorded list, so the
        // settings check below sees only what the menu item started.
        main.findViewById(R.id.main_topup_btn).performClick();
        assertEquals(TopupFinalActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(MainActivity.MENU_ITEM_SETTINGS);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyEventsBecomeRowsWithTheirTextAndIcon() throws Exception {
        // A new user each run: the server keeps its events for the JVM's lifetime.
        String msisdn = "+4477009" + (10000 + new Random().nextInt(90000));
        String to = "+447911123456";
        TestSupport.registeredUser(app, msisdn);
        backend.setCredits(msisdn, 2000);
        // Eight events of 7 credits, 56 in all; only seven distinct earned texts are asserted
        // below, so two of these types share a row text, and the map from rows() ends with 10 keys
        // for 11 rows.
        for (String type : new String[]{"ADWALL", "VIDEO", "FACEBOOK", "FBINV", "FBREF", "DAILY", "LOYALTY", "adw-tree"}) {
            backend.addEvent(msisdn, type, 7);
        }
        // Top-ups as the app sends them: the operator settles one, fails one, leaves one pending.
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().bind().get();
        service.postTopup("gb-vod-5", to);
        service.postTopup("gb-ee-5", to);
        service.postTopup("gb-ee-2", to);
        // Worked total: 2000 + 56 earned − 450 − 180 for the top-ups = 1426; together with two
        // "topup" pushes this shows the backend has processed the top-ups before the screen opens.
        TestSupport.waitFor("the top-ups", () -> backend.credits(msisdn) == 2000 + 8 * 7 - 450 - 180
                && backend.pushes(msisdn).stream().filter(p -> "topup".equals(p.get("type"))).count() == 2);

        ActivityController<MainActivity> controller = launch();
        ListView list = historyList(controller.get());
        // The history fills asynchronously: 8 event rows plus 3 top-up rows make 11.
        TestSupport.waitFor("11 history rows", () -> list.getCount() == 11);
        Map<String, Integer> rows = rows(list);
        int credits = R.drawable.ic_activity_credits;
        assertEquals(credits, (int) rows.get("You earned 7 credits by installing an app"));
        assertEquals(credits, (int) rows.get("You earned 7 credits by watching a video"));
        assertEquals(credits, (int) rows.get("You earned 7 credits from a Facebook invitation"));
        assertEquals(credits, (int) rows.get("You earned 7 credits by inviting a friend"));
        assertEquals(credits, (int) rows.get("You earned 7 credits from your daily reward"));
        assertEquals(credits, (int) rows.get("You earned 7 credits from a loyalty reward"));
        assertEquals(credits, (int) rows.get("You earned 7 credits from the offers of your network"));
        assertEquals(R.drawable.ic_activity_success, (int) rows.get("You topped up 7911123456 with 5.00 GBP"));
        assertEquals(R.drawable.ic_activity_failure, (int) rows.get("Top-up of 7911123456 failed"));
        assertEquals(R.drawable.ic_activity_pending, (int) rows.get("Top-up of 7911123456 is pending"));
        assertEquals(10, rows.size());
        ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).setCurrentItem(MainActivity.PAGE_ACTIVITY, false);
        TestSupport.savePng(controller.get(), new File("target/screen-history.png"));

        // The pending top-up settles; back on the screen its row is updated, not added again.
        String pending = transactionId("PENDING");
        // Settles as successful the transaction that the app's content provider still stores as
        // PENDING.
        backend.settleTopup(pending, true);
        // Sends the same activity instance to the background and back; the ListView captured above
        // stays the one on screen, and the wait below relies on this return to refresh the
        // history.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor("the settled top-up", () -> rows(list).get("Top-up of 7911123456 is pending") == null);
        // Still 11 rows, now with both a 5.00 and a 2.00 GBP success row, so the settled top-up
        // replaced its pending row instead of being appended.
        assertEquals(11, list.getCount());
        assertEquals(2, rows(list).entrySet().stream()
                .filter(e -> e.getKey().equals("You topped up 7911123456 with 2.00 GBP")
                        || e.getKey().equals("You topped up 7911123456 with 5.00 GBP")).count());
    }

    /**
     * Returns the list of the TopupActivityPageFragment among the attached fragments, failing the
     * test if none is attached.
     */
    private static ListView historyList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopupActivityPageFragment) {
                return ((TopupActivityPageFragment) f).getListView();
            }
        }
        throw new AssertionError("no activity page");
    }

    /** Each row's text and the drawable of its icon, as OfferHistoryAdapter binds them. */
    private static Map<String, Integer> rows(ListView list) {
        Map<String, Integer> rows = new HashMap<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView binds a fresh row for each position, so rows scrolled off screen
            // are read too; a repeated text overwrites the earlier entry.
            View row = list.getAdapter().getView(i, null, list);
            String time = ((TextView) row.findViewById(R.id.offer_earned_credits_timestamp_text)).getText().toString();
            assertTrue("row time " + time, time.matches("\\d\\d:\\d\\d"));
            ImageView icon = row.findViewById(R.id.offer_type_image);
            // The value is the drawable resource the icon was created from, as the shadow records
            // it, so icons compare as R.drawable ids.
            rows.put(((TextView) row.findViewById(R.id.offer_earned_credits_text)).getText().toString(),
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    /**
     * Returns the transactionId of the first stored transaction with the given status, failing the
     * test when none matches; try-with-resources closes the cursor.
     */
    private static String transactionId(String status) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TopitAppContentProvider.CONTENT_URI_TRANSACTIONS, new String[]{"transactionId"},
                "transactionStatus=?", new String[]{status}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
