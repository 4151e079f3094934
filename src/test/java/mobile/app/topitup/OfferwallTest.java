package mobile.app.topitup;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import de.greenrobot.event.EventBus;
import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.fragment.TopupOfferwallAppsFragment;
import mobile.app.topitup.data.db.contentprovider.TopitAppContentProvider;
import mobile.app.topitup.data.model.AdwallOffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offerwall page of the main screen and the install of a clicked offer.
 * Under Robolectric a WebView loads nothing, so the test plays the web view: it fetches the
 * stand-in's redirect chain for the URL the app loaded (with the headers the app gave) and hands
 * each redirect to the app's web view client as a WebView would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfferwallTest extends AppTest {

    private String token;
    private MainActivity main;
    private TopupOfferwallAppsFragment page;
    private ListView list;

    /** Counts the offer lists the service posts. */
    public static class FetchCounter {
        int fetched;

        public void onEvent(AdwallAppsEvent event) {
            if ("OfferwallFetchSucceded".equals(event.getmStatus())) {
                fetched++;
            }
        }
    }

    @Before
    public void registerUser() {
        // A number of its own for each test: a user's installs take their offers off its list.
        token = TestSupport.registeredUser(app, "+4477009" + (10000 + new Random().nextInt(90000)));
    }

    @Test
    public void offersAreListedAndAClickOpensTheStore() throws Exception {
        // No campaign runs when the screen opens: the page shows its empty image.
        backend.setOffersAvailable(false);
        FetchCounter counter = new FetchCounter();
        EventBus.getDefault().register(counter);
        try {
            startMainScreen();
            TestSupport.waitFor("the empty offer list", () -> counter.fetched == 1);
            View empty = page.getView().findViewById(R.id.empty_offerapps_relative);
            assertEquals(View.VISIBLE, empty.getVisibility());
            assertEquals(0, list.getAdapter().getCount());
            // Campaigns start; a tap on the image fetches the offers again.
            backend.setOffersAvailable(true);
            page.getView().findViewById(R.id.activity_offerwall_apps_empty_image).performClick();
            TestSupport.waitFor("the second offer list", () -> counter.fetched == 2);
        } finally {
            backend.setOffersAvailable(true);
            EventBus.getDefault().unregister(counter);
        }
        waitForOffers();
        assertEquals(View.GONE, page.getView().findViewById(R.id.empty_offerapps_relative).getVisibility());

        // Sorted by package, each row with its credits and remaining count; the sold out one left out.
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            packages.add(((AdwallOffer) list.getAdapter().getItem(i)).mAppId);
        }
        List<String> sorted = new ArrayList<>(packages);
        Collections.sort(sorted);
        assertEquals(sorted, packages);
        assertTrue(packages.contains("com.example.puzzlequest"));
        assertFalse(packages.contains("com.example.soldout"));
        String rows = TestSupport.screenText(list);
        assertTrue(rows, rows.matches("(?s).*Puzzle Quest\nInstall and open Puzzle Quest\n\\d+ remaining\n150 CREDITS\n.*"));
        TestSupport.savePng(main, new File("target/screen-offerwall.png"));

        int reports = backend.clickReports();
        tap("Puzzle Quest", Integer.MAX_VALUE);

        // The store opens on the market URL with the referrer.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        String clickId = backend.lastClickId();
        assertEquals("market://details?id=com.example.puzzlequest&referrer=utm_source%3Dtopitapp%26utm_campaign%3D101%26clickid%3D"
                + clickId, store.getDataString());
        // The click is kept for the install, and reported.
        assertEquals("utm_source=topitapp&utm_campaign=101&clickid=" + clickId + " " + clickId,
                clickedOffer("com.example.puzzlequest"));
        TestSupport.waitFor("the click report", () -> backend.clickReports() == reports + 1);

        // A web store link is opened in the store app.
        tap("Fitness Pal", Integer.MAX_VALUE);
        assertEquals("market://details?id=com.example.fitnesspal&referrer=utm_source%3Dtopitapp%26utm_campaign%3D102%26clickid%3D"
                + backend.lastClickId(), shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));

        // Without a store app the store's web page opens.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        tap("Puzzle Quest", Integer.MAX_VALUE);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzlequest&referrer=utm_source%3Dtopitapp%26utm_campaign%3D101%26clickid%3D"
                + backend.lastClickId(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void offerWithoutReferrerOrStoreIsNotAvailable() throws Exception {
        startMainScreen();
        waitForOffers();
        int reports = backend.clickReports();

        // The chain ends at the store's search page, without a referrer.
        tap("Solitaire Classic", Integer.MAX_VALUE);
        assertUnavailableShown();
        assertNull(clickedOffer("com.example.solitaire"));

        // The chain stops after its first redirect (the next page never answers): after 20 s the
        // offer is not available either.
        tap("News Daily", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertUnavailableShown();
        assertNull(clickedOffer("com.example.newsdaily"));

        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(reports, backend.clickReports());
    }

    @Test
    public void installedAndOpenedOfferIsReportedOnce() throws Exception {
        startMainScreen();
        waitForOffers();
        tap("Puzzle Quest", Integer.MAX_VALUE);
        assertNotNull(clickedOffer("com.example.puzzlequest"));
        int installs = backend.installs();
        int credits = backend.credits(token);

        // Android installs the packages and says so; the clicked app is then opened.
        install("com.example.neverclicked");
        install("com.example.puzzlequest");
        assertNull(clickedOffer("com.example.puzzlequest"));
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (String name : new String[] {"com.example.neverclicked", "com.example.puzzlequest"}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = name;
            running.add(process);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);

        TestSupport.waitFor("the install", () -> backend.installs() == installs + 1);
        assertEquals(credits + 150, backend.credits(token));
        // The checks go on every 3 s: neither the next one nor the package never clicked posts again.
        Thread.sleep(4000);
        assertEquals(installs + 1, backend.installs());
    }

    private void startMainScreen() {
        main = TestSupport.open(MainActivity.class, null).get();
        // The user moves to the offerwall page.
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(MainActivity.PAGE_OFFERWALL_APPS, false);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopupOfferwallAppsFragment) {
                page = (TopupOfferwallAppsFragment) fragment;
            }
        }
        list = page.getListView();
    }

    private void waitForOffers() {
        TestSupport.waitFor("the offers with their images", () -> {
            if (list.getAdapter().getCount() == 0 || list.getChildCount() == 0) {
                return false;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((AdwallOffer) list.getAdapter().getItem(i)).getImage() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Taps the offer's row, then follows at most hops redirects of the URL the app loaded, as the
     * web view would (the app's headers go with the first request only).
     */
    private void tap(String title, int hops) throws IOException {
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((AdwallOffer) list.getAdapter().getItem(i)).mTitle)) {
                position = i;
            }
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        WebView web = page.getView().findViewById(R.id.topup_apps_redirectsHistoryWebview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        client.onPageStarted(web, url, null);
        // Only the stand-in's pages are fetched: the app stops the web view at the store link.
        for (int hop = 0; hop < hops && url.startsWith(backend.url()); hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            headers = Collections.emptyMap();
            url = connection.getHeaderField("Location");
            assertNotNull("a redirect", url);
            connection.disconnect();
            if (client.shouldOverrideUrlLoading(web, url)) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Robolectric registers manifest receivers by their actions only, so a broadcast with data
        // (PACKAGE_ADDED has package:NAME) never reaches them: it goes to the receivers the
        // manifest declares for it, a new instance each, as Android delivers it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getConstructor().newInstance())
                .onReceive(app, added);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored clicked offer of the package as "referrer clickId", or null. */
    private String clickedOffer(String packageName) {
        try (Cursor c = app.getContentResolver().query(TopitAppContentProvider.CONTENT_URI_CLICKED_OFFERS,
                new String[] {"referrer", "clickedId"}, "appId=?", new String[] {packageName}, null)) {
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        }
    }

    private void assertUnavailableShown() {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OfferNotAvailableDialog");
        assertNotNull("the offer not available dialog", dialog);
        assertTrue(TestSupport.screenText(dialog.getDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.adwall_offer_unavailable)));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
