/*
 * Drives the opt-in screen OptinActivity1373235031, first through the banner ad view on the main
 * screen and then directly. The first test taps and returns through banner ads until creative
 * cr-9003 starts the opt-in, checks its dialog text, confirms, and checks that a later ad starts
 * nothing more. The second checks the Cancel answer, the five-minute self-close that keeps no
 * answer, and Back.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import mobile.app.topitup.UI.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The opt-in: when an ad answer asks for it (the stand-in's ad 9003) the banner opens
 * OptinActivity1373235031 once, with the server's text; the answer is kept; it closes itself after
 * five minutes and on Back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OptinTest extends AppTest {
    @Test
    public void serverAsksOnceAndConfirmIsKept() throws Exception {
        TestSupport.registeredUser(app, "+447700900602");
        ActivityController<MainActivity> main = TestSupport.open(MainActivity.class, null);
        BannerAdView1373235031 banner = main.get().findViewById(R.id.banner);
        TestSupport.waitFor("the first ad", () -> BannerTest.shown(banner) != null);
        // Tapping and returning moves the banner to cr-9002, whose ad is an image, then to
        // cr-9003.
        nextAd(main, banner, "cr-9002");
        TestSupport.waitFor("the image", () -> BannerTest.shown(banner) instanceof ImageView);
        nextAd(main, banner, "cr-9003");
        // nextAd already took the ad's ACTION_VIEW intent, so the next recorded one is the opt-in
        // start.
        Intent optin = shadowOf(app).getNextStartedActivity();
        assertEquals(OptinActivity1373235031.class.getName(), optin.getComponent().getClassName());

        OptinActivity1373235031 screen = TestSupport.open(OptinActivity1373235031.class, optin).get();
        assertTrue(screen.dialog.isShowing());
        assertEquals("Allow TopItUp partners to send you offers?",
                shadowOf(OptinActivity1373235031.webView).getLastLoadData().data);
        TestSupport.savePng(screen, new File("target/screen-optin.png"));
        button(screen, "Confirm").performClick();
        assertEquals(AdConstants.OPTIN_VALUE, AdPrefs.getOptinChoice(app));
        assertTrue(screen.isFinishing());

        nextAd(main, banner, "cr-9004");
        // cr-9004's own ACTION_VIEW was taken by nextAd, so any further start would be a second
        // opt-in.
        assertNull("asked once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelIsKeptTimeoutAndBackClose() {
        Intent optin = new Intent(app, OptinActivity1373235031.class);
        OptinActivity1373235031 screen = TestSupport.open(OptinActivity1373235031.class, optin).get();
        button(screen, "Cancel").performClick();
        assertEquals(OptinActivity1373235031.optoutValue, AdPrefs.getOptinChoice(app));
        assertTrue(screen.isFinishing());

        // Clears the stored answer so the timeout run starts with none.
        AdPrefs.setOptinChoice(app, null);
        screen = TestSupport.open(OptinActivity1373235031.class, optin).get();
        // One second short of five minutes the screen is still open; the next second closes it, so
        // the limit is exactly five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("closed after five minutes", screen.isFinishing());
        assertFalse(screen.dialog.isShowing());
        assertNull("no answer kept", AdPrefs.getOptinChoice(app));

        screen = TestSupport.open(OptinActivity1373235031.class, optin).get();
        // Back goes to the dialog as a down and an up event, then the looper runs their handling.
        screen.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("Back closes it", screen.isFinishing());
    }

    /** Taps the banner's ad, comes back from it: the banner then shows the next ad. */
    private void nextAd(ActivityController<MainActivity> main, BannerAdView1373235031 banner, String creativeId) {
        // Each tap must start an ACTION_VIEW, which also takes that intent off the recorded list;
        // the wait ends when currentAd has creativeId.
        BannerTest.touch(BannerTest.shown(banner), 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        BannerTest.leaveAndReturn(main);
        TestSupport.waitFor(creativeId, () -> creativeId.equals(banner.currentAd.getCreativeId()));
    }

    /**
     * Returns the first view in the dialog whose text matches; get(0) fails the test if none does.
     */
    private static View button(OptinActivity1373235031 screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
