package mobile.app.topitup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobile.app.topitup.application.PreferencesManager;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in, waiting on the main looper, reading and saving a screen,
 * opening activities and closing them after the test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM; RequestManager reads its address when it loads. */
    public static BackendServer backend() {
        return BackendServer.start();
    }

    /**
     * A user registered on the backend under this number, as registration leaves the app:
     * token, number and registered flag stored. Returns the token.
     */
    public static String registeredUser(Context context, String msisdn) {
        PreferencesManager preferences = PreferencesManager.getInstance(context);
        String token = backend().registerUser(preferences.getUserDeviceId(), msisdn);
        preferences.setAuthToken(token);
        preferences.setUserMsisdn(msisdn);
        preferences.setUserRegistered(true);
        return token;
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitFor, but the clock moves on too (the flows wait on timers). */
    public static void runUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the visible TextViews (buttons included), one a line. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Starts the activity as Android starts it (created, started, resumed, visible); closeAll() ends it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /**
     * Destroys every activity open() started that is not destroyed yet, as Android does when the
     * user leaves it: statics outlive a test, so a live screen would keep its EventBus subscription,
     * bound service and timers and answer the next test's events.
     */
    public static void closeAll() {
        try {
            for (ActivityController<?> controller : OPENED) {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
        } finally {
            OPENED.clear();
        }
    }
}
