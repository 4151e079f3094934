package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Random;

import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Daily rewards: the offers page opens DailyRewardsActivity, which shows the five slots the
 * backend stand-in gives (rewards 10, 20, 30, 40, 100; one a day) and claims the available one.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DailyRewardsTest extends AppTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String DIALOG = "DailyRewardSubmittedDialogFragment";

    private MainActivity main;

    @Test
    public void claimTheAvailableRewardThenWaitForTheNext() throws Exception {
        // A new number each run: the backend keeps a user's streak for the whole JVM.
        String user = "+35191" + (1000000 + new Random().nextInt(9000000));
        TestSupport.registeredUser(app, user);
        int credits = backend.credits(user);

        DailyRewardsActivity daily = openDailyRewards();
        String text = TestSupport.screenText(daily.findViewById(R.id.day_one_relative).getRootView());
        System.out.println("=== Daily rewards ===\n" + text);
        TestSupport.savePng(daily, new File("target/screen-daily-rewards.png"));
        assertTrue(text, text.contains("Day 1: 10 credits\nTap to claim your reward\n"
                + "Day 2: 20 credits\nNot available yet\nDay 3: 30 credits\nNot available yet\n"
                + "Day 4: 40 credits\nNot available yet\nDay 5: 100 credits\nNot available yet\n"));

        daily.findViewById(R.id.day_one_relative).performClick();
        TestSupport.waitFor("the claim", () -> backend.credits(user) == credits + 10);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) daily.getSupportFragmentManager()
                .findFragmentByTag(DIALOG)).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(daily.isFinishing());

        // Back on the offers page, the screen again: day 1 claimed, day 2 waits a day.
        daily = openDailyRewards();
        text = TestSupport.screenText(daily.findViewById(R.id.day_one_relative).getRootView());
        assertTrue(text, text.matches("(?s).*Day 1: 10 credits\nClaimed\nDay 2: 20 credits\nAvailable in (24h 00m|23h 5\\dm)\n"
                + "Day 3: 30 credits\nNot available yet\n.*"));
        // Neither the claimed slot nor the waiting one can be claimed.
        daily.findViewById(R.id.day_one_relative).performClick();
        tap(daily.findViewById(R.id.day_two_relative));
        assertNull(daily.getSupportFragmentManager().findFragmentByTag(DIALOG));
        assertFalse(daily.isFinishing());
        assertEquals(credits + 10, backend.credits(user));

        // A day later day 2 is there to claim.
        backend.rewind(user, DAY);
        daily = openDailyRewards();
        text = TestSupport.screenText(daily.findViewById(R.id.day_one_relative).getRootView());
        assertTrue(text, text.contains("Day 1: 10 credits\nClaimed\nDay 2: 20 credits\nTap to claim your reward\n"));
        tap(daily.findViewById(R.id.day_two_relative));
        TestSupport.waitFor("the second claim", () -> backend.credits(user) == credits + 30);
        assertTrue(daily.getSupportFragmentManager().findFragmentByTag(DIALOG) != null);
    }

    /** From the main screen's offers page, as the user opens it; waits for the slots. */
    private DailyRewardsActivity openDailyRewards() {
        if (main == null) {
            main = TestSupport.open(MainActivity.class, null).get();
        }
        main.findViewById(R.id.earn_credits_daily_rewards_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DailyRewardsActivity.class.getName(), next.getComponent().getClassName());
        DailyRewardsActivity daily = TestSupport.open(DailyRewardsActivity.class, next).get();
        TestSupport.waitFor("the daily rewards", () -> daily.findViewById(R.id.day_five_relative).getVisibility() == View.VISIBLE);
        return daily;
    }

    /** A finger's tap: unlike performClick, a touch does nothing on a disabled view. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
