package mobile.app.topitup.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mobile.app.topitup.server.RequestManager;

/**
 * Sends the post-installation (conversion) pixel once the install referrer is known:
 * GET campaigns/sampleapp/pixel on the offerwall server with the device, SIM country, carrier and
 * the referrer, the last already URL-encoded by the caller.
 */
public class PostInstallationPixelTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "PostInstallationPixel";
    private static final String PIXEL_URL = RequestManager.OFFERWALL_URL + "/campaigns/sampleapp/pixel";
    private static final int TIMEOUT = 15000;

    private final String mDeviceId;
    private final String mCountryId;
    private final String mCarrierId;
    private final String mReferrerEncoded;

    public PostInstallationPixelTask(String deviceId, String countryId, String carrierId, String referrerEncoded) {
        mDeviceId = deviceId;
        mCountryId = countryId;
        mCarrierId = carrierId;
        mReferrerEncoded = referrerEncoded;
    }

    /**
     * Returns the HTTP status of the pixel request, -1 when it could not be sent.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            String url = PIXEL_URL
                    + "?device_id=" + encode(mDeviceId)
                    + "&country_id=" + encode(mCountryId)
                    + "&carrier_id=" + encode(mCarrierId)
                    + "&referrer=" + (mReferrerEncoded != null ? mReferrerEncoded : "");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int status = connection.getResponseCode();
            Log.d(TAG, "Pixel sent, status " + status);
            return status;
        } catch (IOException e) {
            Log.e(TAG, "Pixel not sent: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return value != null ? URLEncoder.encode(value, "UTF-8") : "";
    }
}
