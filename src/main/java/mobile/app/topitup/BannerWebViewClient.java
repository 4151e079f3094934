/*
 * A WebView client that claims every URL load by returning true, so links inside the banner's
 * WebView never navigate that WebView.
 */
package mobile.app.topitup;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class BannerWebViewClient extends WebViewClient {
	final BannerAdView1373235031 view;
	BannerWebViewClient(BannerAdView1373235031 view){
		this.view = view;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView  webView, String url) {
		return true;
	}
};
