/*
 * Drives AdActivity the way a push would, then simulates taps on the page's buttons by reading
 * their onclick from the served HTML and calling the matching method by reflection on the object
 * registered under AdActivity.JS_INTERFACE_NAME. Effects are read from the application shadow's
 * queues of started activities and services. Each getNext... call removes one entry, so every
 * check consumes exactly the start it expects. When an action queues a report, reportOpen runs it
 * through Service1373235031 and expects the backend's open count for that payload to rise by one.
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push box: AdActivity started by a push's intent shows the stand-in's push box page,
 * hides itself after the push's delay and runs what the page's buttons ask of window.PushBox.
 * WebView runs no JavaScript under Robolectric: the test reads each button's onclick from the
 * served page and makes that call on the PushBoxInterface the activity registered.
 */
public class PushBoxTest extends AppTest {
    @Test
    public void eachActionDoesItsWorkAndReportsTheOpen() throws Exception {
        // This page is fetched once and reused for the three 9003 presses; the 9009 page is
        // fetched separately below.
        String page = get(backend.url() + "/ads/pushbox/9003.html");

        AdActivity box = open("9003", "pb-url");
        // open already called onPageFinished, so by now the ad dialog has replaced the loading
        // dialog.
        assertTrue(box.adDialog.isShowing());
        assertFalse(box.loadingDialog.isShowing());
        press(box, page, "Open");
        assertEquals(backend.url() + "/ads/landing/9003", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(box.isFinishing());
        // The report carries the payload given to open, so counting per payload keeps the four
        // actions apart.
        reportOpen("pb-url");

        box = open("9003", "pb-dial");
        press(box, page, "Call");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // The dial action also stores the ad id through AdPrefs.
        assertEquals("9003", AdPrefs.getDialExtra(box));
        assertTrue(box.isFinishing());
        reportOpen("pb-dial");

        box = open("9003", "pb-message");
        press(box, page, "Details");
        reportOpen("pb-message");
        // Ten seconds is twice the five-second delay open passes, so the box would have closed
        // already if the timer were still armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse("a posted message stops the auto-hide", box.isFinishing());
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("Free call, bonus credits", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the message posts the close; idling lets it run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isFinishing());

        box = open("9009", "pb-market");
        press(box, get(backend.url() + "/ads/pushbox/9009.html"), "Install");
        assertEquals("market://details?id=com.example.puzzlequest", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(box.isFinishing());
        reportOpen("pb-market");
    }

    @Test
    public void hidesAfterItsDelayAndClosesWithoutReport() throws Exception {
        AdActivity box = open("9001", "pb-wait");
        // With the delay of 5 from open, the box is still up after 4 seconds and finishes at
        // second 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(box.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("closes after its five seconds", box.isFinishing());

        box = open("9001", "pb-close");
        press(box, get(backend.url() + "/ads/pushbox/9001.html"), "Close");
        assertTrue(box.isFinishing());
        // getNextStartedService returns null when nothing was queued.
        assertNull("no action, no report", shadowOf(app).getNextStartedService());
    }

    /** Starts the push box as the push would; its WebView then finishes the page as Android's would. */
    private AdActivity open(String adId, String payload) {
        String url = backend.url() + "/ads/pushbox/" + adId + ".html";
        Intent push = new Intent(app, AdActivity.class).putExtra(AdConstants.EXTRA_URL, url)
                .putExtra(AdConstants.EXTRA_PAYLOAD, payload).putExtra(AdConstants.EXTRA_CLOSE_DELAY, 5);
        AdActivity box = TestSupport.open(AdActivity.class, push).get();
        assertEquals(url, shadowOf(box.webView).getLastLoadedUrl());
        // Robolectric's WebView fires no page callbacks, so the client's onPageFinished is called
        // here by hand.
        shadowOf(box.webView).getWebViewClient().onPageFinished(box.webView, url);
        return box;
    }

    /** Clicks the page's button: its onclick, window.PushBox.method('arg', ..., null), on PushBoxInterface. */
    private static void press(AdActivity box, String page, String label) throws Exception {
        // Group 1 is the method name and group 2 is the raw argument text of the button whose
        // visible text is exactly the label. The label is put into the pattern as it is, so the
        // labels used are plain words.
        Matcher button = Pattern.compile("onclick=\"window\\.PushBox\\.(\\w+)\\(([^\"]*)\\)\">" + label + "<").matcher(page);
        assertTrue("button " + label, button.find());
        List<Object> args = new ArrayList<>();
        // The arguments are HTML-decoded first, then split into single-quoted strings (which may
        // contain backslash escapes) or the literal null. For example, 'a\'b', null gives the
        // strings a'b and null.
        Matcher arg = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|null").matcher(Html.fromHtml(button.group(2)).toString());
        while (arg.find()) {
            // group(1) is null only when the literal null matched.
            args.add(arg.group(1) == null ? null : arg.group(1).replaceAll("\\\\(.)", "$1"));
        }
        Object pushBox = shadowOf(box.webView).getJavascriptInterface(AdActivity.JS_INTERFACE_NAME);
        // Matching is by name and argument count only. A button with no public method of that name
        // and count invokes nothing.
        for (Method method : pushBox.getClass().getMethods()) {
            if (method.getName().equals(button.group(1)) && method.getParameterCount() == args.size()) {
                method.invoke(pushBox, args.toArray());
            }
        }
        // Runs whatever the call posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the report the push box started, as Android runs Service1373235031; the stand-in counts it. */
    private void reportOpen(String payload) {
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(AdConstants.ACTION_OPEN_PUSH, report.getStringExtra(AdConstants.EXTRA_ACTION));
        int before = backend.adReports("open", payload);
        // handleIntent runs the service's work synchronously, so the count can be checked right
        // after.
        Robolectric.buildIntentService(Service1373235031.class, report).create().handleIntent();
        assertEquals(before + 1, backend.adReports("open", payload));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole response body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
