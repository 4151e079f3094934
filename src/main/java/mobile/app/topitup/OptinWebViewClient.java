package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links in the opt-in text (the privacy policy, the terms) open in the browser; the opt-in
 * screen stays until the user answers.
 */
class OptinWebViewClient extends WebViewClient {
    final OptinActivity1373235031 activity;

    OptinWebViewClient(final OptinActivity1373235031 activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
