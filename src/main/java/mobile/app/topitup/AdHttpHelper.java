/*
 * Sends one UTF-8 form-encoded POST to the URL that AdPrefs.getHost returns. Each call builds a
 * fresh Apache HttpClient with 20 s timeouts. The response body comes back buffered in memory, and
 * only for status 200. Every failure is logged and turned into null, so callers test for null
 * rather than catch. The response and the client are both closed before the method returns, which
 * is why the body is buffered first.
 */
package mobile.app.topitup;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the ad server: one form-encoded POST to the host AdPrefs keeps.
 */
final class AdHttpHelper {
    private static final String TAG = "AdHttpHelper";
    /**
     * Used for both the connect limit and the socket read limit, so a server that stops answering
     * ends the call with a logged failure and null.
     */
    private static final int TIMEOUT_MS = 20000;

    private AdHttpHelper() {
    }

    /**
     * POSTs the parameters (UTF-8, form-encoded) and returns the answer's entity, read into memory,
     * for HTTP 200; null for any other status or on a failure. Call it off the main thread.
     */
    static HttpEntity request(final List<NameValuePair> params, final Context context) {
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();
        final String host = AdPrefs.getHost(context);
        CloseableHttpClient client = null;
        try {
            // Android's own org.apache.http.conn.ssl classes hide httpclient's, whose TLS factory
            // then fails to load: it is made only for an https host.
            final RegistryBuilder<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory());
            if (host.startsWith("https:")) {
                schemes.register("https", SSLConnectionSocketFactory.getSocketFactory());
            }
            // A basic connection manager holds a single connection, and since each call builds its
            // own client, no connections are pooled between requests.
            client = HttpClients.custom()
                    .setConnectionManager(new BasicHttpClientConnectionManager(schemes.build()))
                    .setDefaultRequestConfig(config)
                    .build();
            final HttpPost post = new HttpPost(host);
            // Pairs become name=value joined by &, percent-encoded as UTF-8. For example,
            // deviceid=abc and sdkversion=1373235031 are sent as
            // deviceid=abc&sdkversion=1373235031.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            final CloseableHttpResponse response = client.execute(post);
            try {
                final int status = response.getStatusLine().getStatusCode();
                final HttpEntity entity = response.getEntity();
                // A 200 without a body also counts as a failure. The body of any rejected answer
                // is drained before the response is closed.
                if (status != HttpURLConnection.HTTP_OK || entity == null) {
                    Log.w(TAG, "ad server answered " + status);
                    EntityUtils.consumeQuietly(entity);
                    return null;
                }
                // Buffered because the finally below closes the response, after which its stream
                // can no longer be read. Callers get an in-memory copy they can read after this
                // method returns.
                return new BufferedHttpEntity(entity);
            } finally {
                response.close();
            }
        } catch (Throwable t) {
            Log.w(TAG, "ad server request failed", t);
            return null;
        } finally {
            // Close failures are dropped so they cannot replace the value already being returned.
            try {
                if (client != null) {
                    client.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
