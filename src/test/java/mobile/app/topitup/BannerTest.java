package mobile.app.topitup;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.app.topitup.UI.activity.MainActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner of the main screen: BannerAdView1373235031 asks the ad server stand-in for
 * ads, shows them, asks again after their nextmessagecheck, reports tracking and taps; without an
 * ad it hides and tells mmsdk1373235031.listener. Reports run as Android runs Service1373235031.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BannerTest extends AppTest {
    private final List<Boolean> served = new ArrayList<>();

    @Before
    public void registerAndListen() {
        TestSupport.registeredUser(app, "+447700900601");
        mmsdk1373235031.listener = served::add;
    }

    @After
    public void stopListening() {
        mmsdk1373235031.listener = null;
    }

    @Test
    public void mainScreenBannerShowsRefreshesAndOpensTheAd() throws Exception {
        ActivityController<MainActivity> main = TestSupport.open(MainActivity.class, null);
        BannerAdView1373235031 banner = main.get().findViewById(R.id.banner);
        TestSupport.waitFor("the web banner", () -> shown(banner) instanceof WebView);
        assertEquals(backend.url() + "/ads/banner/9001.html", shadowOf((WebView) shown(banner)).getLastLoadedUrl());
        report(app, backend, "tracking", "cr-9001");

        // Its nextmessagecheck (30 s, a real timer) later, the next ad: an image banner (message 9009).
        Thread.sleep(30000);
        TestSupport.waitFor("the image banner", () -> shown(banner) instanceof ImageView);
        report(app, backend, "tracking", "cr-9002");
        assertEquals(Arrays.asList(true, true), served);
        TestSupport.savePng(main.get(), new File("target/screen-banner.png"));

        touch(shown(banner), 60);
        assertNull("a drag is no tap", shadowOf(app).getNextStartedActivity());
        touch(shown(banner), 0);
        assertEquals("market://details?id=com.example.puzzlequest", shadowOf(app).getNextStartedActivity().getDataString());
        report(app, backend, "click", "cr-9002");

        // Back from the store, a new ad at once.
        leaveAndReturn(main);
        TestSupport.waitFor("the next ad", () -> "cr-9003".equals(banner.currentAd.getCreativeId()));
    }

    @Test
    public void noAdOrFailedAnswerHidesTheBanner() {
        backend.setAdsAvailable(false);
        try {
            ActivityController<MainActivity> main = TestSupport.open(MainActivity.class, null);
            TestSupport.waitFor("the answer", () -> !served.isEmpty());
            assertEquals(View.GONE, main.get().findViewById(R.id.banner).getVisibility());
            main.pause().stop().destroy();
        } finally {
            backend.setAdsAvailable(true);
        }
        // The ad server answers 404 where the last answer sent the SDK.
        AdPrefs.setHost(backend.url() + "/ads/gone", app);
        MainActivity main = TestSupport.open(MainActivity.class, null).get();
        TestSupport.waitFor("the failure", () -> served.size() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());
        assertEquals(Arrays.asList(false, false), served);
    }

    /** The banner's shown ad view (web or image), null while hidden. */
    static View shown(BannerAdView1373235031 banner) {
        ViewGroup flipper = (ViewGroup) banner.getChildAt(0);
        return banner.getVisibility() == View.VISIBLE && flipper.getChildCount() > 0
                ? flipper.getChildAt(flipper.getChildCount() - 1) : null;
    }

    /** A finger down on the view, moved by dragBy pixels, lifted. */
    static void touch(View view, int dragBy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dragBy, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dragBy, 10, 0));
    }

    /** The user leaves the screen and comes back; Android hides a stopped screen's window meanwhile. */
    static void leaveAndReturn(ActivityController<?> screen) {
        screen.pause().stop();
        screen.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        screen.restart().start().resume().visible();
    }

    /** Runs the ad report the app started, as Android runs Service1373235031; the stand-in counts it. */
    static void report(Application app, BackendServer backend, String action, String id) {
        Intent sent;
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (!sent.getComponent().getClassName().equals(Service1373235031.class.getName()));
        assertEquals(action, sent.getStringExtra(AdConstants.EXTRA_ACTION));
        int before = backend.adReports(action, id);
        Robolectric.buildIntentService(Service1373235031.class, sent).create().handleIntent();
        assertEquals(before + 1, backend.adReports(action, id));
    }
}
