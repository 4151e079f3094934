/*
 * Checks the loyalty rewards screen against the shared test backend. Setup registers a fresh user,
 * installs two offers through the backend for that user and moves that history back by a day.
 * openScreen is the only way either test reaches the screen: it goes through the main screen's
 * offers tile, then waits for the list. What each test sees then depends on which offer packages
 * it adds to the package manager before opening. With one package added, one row shows; with none
 * added, the empty view shows.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Random;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RetentionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loyalty rewards: the screen opened from the offers page lists the rewards of the
 * offer apps installed on the phone; a tap collects the reward and opens the app; with nothing
 * installed the empty view shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RetentionTest extends AppTest {

    /**
     * One day in milliseconds, 86,400,000. It is a long, so sums with other millisecond values
     * stay long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Phone number of this test's user, picked anew before each test.
     */
    private String user;

    @Before
    public void installOffers() {
        // 100000 + nextInt(900000) gives 100000 to 999999, so the number always has six digits
        // after +447400, for example +447400123456. The random part keeps users registered by
        // earlier tests on the same backend from clashing with this one.
        user = "+447400" + (100000 + new Random().nextInt(900000));
        // Registers the user on the backend and stores the token and the registered flag, so the
        // main screen treats the user as signed in.
        TestSupport.registeredUser(app, user);
        // Puzzle Quest (5, 5, 10, 10, 20 credits) and News Daily (2, 2, 4) were installed through
        // the offerwall a day ago.
        backend.installOffer(user, "101");
        // Both offers are installed for this user only on the backend. Whether a row shows still
        // depends on the package manager holding the app.
        backend.installOffer(user, "103");
        // DAY + 60000 is 86,460,000 ms, a day and a minute. The installs therefore lie fully past
        // the one-day mark rather than exactly on it.
        backend.rewind(user, DAY + 60000);
    }

    /** The loyalty rewards screen as the offers page opens it, once its list has arrived. */
    private RetentionActivity openScreen() {
        // A null intent opens the main screen as a plain start.
        Activity main = TestSupport.open(MainActivity.class, null).get();
        // Under Robolectric a click does not start the next activity. It only records the intent,
        // so the test fetches that intent and opens the screen itself.
        main.findViewById(R.id.earn_credits_loyalty_rewards_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails early if the tile leads anywhere but the rewards screen.
        assertEquals(RetentionActivity.class.getName(), next.getComponent().getClassName());
        // Opening with the recorded intent passes on any extras the tile put in it.
        RetentionActivity screen = TestSupport.open(RetentionActivity.class, next).get();
        // The progress bar turning GONE marks the list as loaded. waitFor keeps running the main
        // looper so the server answer can be delivered.
        TestSupport.waitFor("the loyalty rewards", () ->
                screen.findViewById(R.id.retention_progressbar).getVisibility() == View.GONE);
        return screen;
    }

    /**
     * Only one of the two installed offers has its app on the phone, so only that one may be
     * listed.
     */
    @Test
    public void installedAppsAreListedAndATapCollectsAndOpensTheApp() throws Exception {
        // Only Puzzle Quest is still on the phone.
        ComponentName puzzle = new ComponentName("com.example.puzzlequest", "com.example.puzzlequest.GameActivity");
        // Registering the activity and its launcher filter makes the package look installed and
        // launchable. The second offer's package is never added.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(puzzle);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(puzzle, launcher);
        // Balance before the tap, so the reward is checked as a difference.
        int credits = backend.credits(user);

        RetentionActivity screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Exactly one row: the offer whose package is missing is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_retention_relative).getVisibility());
        // Texts of the row's visible TextViews, one per line, in layout order.
        String row = TestSupport.screenText(list.getChildAt(0));
        System.out.println(TestSupport.screenText(screen.getWindow().getDecorView()));
        TestSupport.savePng(screen, new File("target/screen-retention.png"));
        // The 50 is the sum of the five daily rewards: 5 + 5 + 10 + 10 + 20. Nothing has been
        // collected yet, so the header offers day 1's 5 credits.
        assertEquals("Puzzle Quest\nOpen the app to collect 5 credits\n0 / 50 credits\n"
                + "Day 1\n+5\nDay 2\n+5\nDay 3\n+10\nDay 4\n+10\nDay 5\n+20\n", row);

        // The tap must launch the offer app's activity and close the rewards screen.
        list.getChildAt(0).performClick();
        Intent launched = shadowOf(screen).getNextStartedActivity();
        assertEquals(puzzle, launched.getComponent());
        assertTrue(screen.isFinishing());
        // The reward arrives asynchronously. The balance has to rise by exactly day 1's 5 credits.
        TestSupport.waitFor("the reward", () -> backend.credits(user) == credits + 5);

        // Back on the screen, day 1 counts as collected and day 2 waits a day.
        RecyclerView again = openScreen().findViewById(R.id.recycler_view);
        // The screen was finished, so a fresh one is opened. Its first row is read again.
        row = TestSupport.screenText(again.getChildAt(0));
        // Only this fixed prefix is compared; the rest of the line is not checked.
        assertTrue(row, row.startsWith("Puzzle Quest\nNext reward of 5 credits in 2"));
        // After day 1, 5 of the 50 credits count as collected.
        assertTrue(row, row.contains("\n5 / 50 credits\n"));
    }

    /**
     * No offer package is added here, so neither installed offer qualifies.
     */
    @Test
    public void nothingInstalledShowsTheEmptyView() {
        RetentionActivity screen = openScreen();

        // The adapter is empty, not just hidden.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_retention_relative).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_retention_image).getVisibility());
        // The list's layout is hidden while the empty view and its image are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.retentino_main_relative).getVisibility());
        // An empty list leaves the screen open.
        assertFalse(screen.isFinishing());
    }
}
