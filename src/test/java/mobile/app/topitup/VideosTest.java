/*
 * Tests two tiles of the main screen's offers page for a freshly registered user. Tapping the
 * videos tile four times must rotate through the video networks, read from the app's log and from
 * toasts. The invitation tile must start a share chooser whose inner intent is addressed to a
 * messaging activity added to the package manager. Its text must hold the invitation link built
 * from the server hostname and the user's referrer code from the backend.
 */
package mobile.app.topitup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.server.RequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offers page of the main screen: the videos offer tries AdColony, Vungle and AppLovin
 * in turn (the stand-ins have no ad to fill), and the Facebook invitation tile shares the user's
 * invitation link.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideosTest extends AppTest {

    /**
     * The token selects the user's referrer code on the backend.
     */
    private String token;
    private MainActivity main;

    @Before
    public void openMainScreen() {
        // 10000 + nextInt(90000) gives a five-digit suffix, so each test registers a new number.
        token = TestSupport.registeredUser(app, "+4477009" + (10000 + new Random().nextInt(90000)));
        main = TestSupport.open(MainActivity.class, null).get();
    }

    @Test
    public void eachTapTriesTheNextVideoNetwork() throws Exception {
        View videos = main.findViewById(R.id.earn_credits_videos_layout);
        List<String> tried = new ArrayList<>();
        // With no ad on any network, every tap ends in a toast. The app's log names the network it
        // tries next.
        for (int tap = 0; tap < 4; tap++) {
            // AdColony's log count before the tap tells whether this tap tried AdColony.
            int adColony = ShadowLog.getLogsForTag("AdColonyV4VCAd").size();
            videos.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // One more toast per tap: tap 0 leaves 1 toast, tap 3 leaves 4.
            assertEquals(tap + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.vungle_ad_unavailable), ShadowToast.getTextOfLatestToast());
            // Only AdColony's stand-in logs the attempt; the app logs the network it tries next.
            List<ShadowLog.LogItem> next = ShadowLog.getLogsForTag("Video Source:");
            // Only the last "Video Source:" entry describes this tap.
            tried.add((ShadowLog.getLogsForTag("AdColonyV4VCAd").size() > adColony ? "AdColony tried, next " : "next ")
                    + next.get(next.size() - 1).msg);
        }
        // The networks rotate in a cycle of three, so the fourth tap names APPLOVIN again, like
        // the first.
        assertEquals(Arrays.asList("next APPLOVIN", "next ADCOLONY", "AdColony tried, next VUNGLE", "next APPLOVIN"), tried);
        TestSupport.savePng(main, new File("target/screen-offers.png"));
    }

    @Test
    public void facebookInvitationSharesTheInviteLink() {
        // A messaging app on the phone takes shared text.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Adding the activity and a text/plain send filter gives the share intent a receiver.
        ComponentName messenger = new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity");
        packages.addActivityIfNotPresent(messenger);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A literal MIME type cannot be malformed, so the checked exception becomes a test
            // failure.
            sendText.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(messenger, sendText);

        main.findViewById(R.id.earn_credits_fb_invite_layout).performClick();
        // The progress bar shows at once, before the link arrives from the server.
        assertEquals(View.VISIBLE, main.findViewById(R.id.facebook_progressbar).getVisibility());
        // Peeking leaves the intent in place for the next line to take.
        TestSupport.waitFor("the share chooser", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        assertEquals(messenger, share.getComponent());
        // The shared text is the server hostname, /referral/invite_ and the referrer code for this
        // token.
        assertEquals(RequestManager.SERVER_HOSTNAME + "/referral/invite_" + backend.referrerCode(token),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
