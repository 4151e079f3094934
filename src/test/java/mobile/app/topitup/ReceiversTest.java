package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import mobile.app.topitup.application.PreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install referrer: the store's INSTALL_REFERRER broadcast after an install through
 * a friend's invitation link. The referrer is kept without its prefix and the install pixel is sent
 * once.
 */
public class ReceiversTest extends AppTest {

    @Test
    public void installReferrerIsKeptAndThePixelSentOnce() throws Exception {
        // The friend's invitation link leads to the store with the referrer the store hands on.
        String friend = backend.registerUser("friend-" + new Random().nextInt(1000000),
                "+4477009" + (10000 + new Random().nextInt(90000)));
        String code = backend.referrerCode(friend);
        HttpURLConnection link = (HttpURLConnection) new URL(backend.url() + "/referral/invite_" + code).openConnection();
        link.setInstanceFollowRedirects(false);
        String referrer = Uri.parse(link.getHeaderField("Location")).getQueryParameter("referrer");
        link.disconnect();
        assertEquals("topitapp_" + code, referrer);

        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setDeviceId("356938035643809");
        phone.setSimCountryIso("gb");
        phone.setNetworkOperator("23415");
        int pixels = backend.pixels();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, PreferencesManager.getInstance(app).getInstallReferrer());
        TestSupport.waitFor("the install pixel", () -> backend.pixels() == pixels + 1);
        Map<String, String> pixel = backend.lastPixel();
        assertEquals("356938035643809", pixel.get("device_id"));
        assertEquals("GB", pixel.get("country_id"));
        assertEquals("23415", pixel.get("carrier_id"));
        assertEquals(referrer, pixel.get("referrer"));

        // A second broadcast (here in the "referrer=" form) keeps its referrer but sends no pixel.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "referrer=topitapp_OTHER1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OTHER1", PreferencesManager.getInstance(app).getInstallReferrer());
        Thread.sleep(1000);
        assertEquals(pixels + 1, backend.pixels());
    }
}
