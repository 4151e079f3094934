/*
 * Shows an offer wall in a WebView and passes every link the user follows to the hosting fragment
 * instead of opening it there. init must run before any page loads, because it installs the client
 * and stores the fragment as the listener that the client reports to. A fragment that does not
 * implement WebViewListener fails with a ClassCastException at that cast. A load error replaces
 * the page with a plain text message, and the back key moves back through the WebView history.
 */
package mobile.app.topitup.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobile.app.topitup.listener.WebViewListener;

public class AdWallWebView extends WebView {

	private static final String TAG = "OfferWallWebView";

	private WebViewListener mWebViewListener;

	public static boolean reloadOnResume = false;

	public AdWallWebView(Context context) {
		super(context);
	}

	public AdWallWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdWallWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(Fragment fragment) {
		// Client
		setWebViewClient(new AdWallWebClient());

		// Settings
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// The client reads this field on every callback, so any page event that comes before init
		// would find it null.
		mWebViewListener = (WebViewListener) fragment;
	}

	private class AdWallWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mWebViewListener.onWebViewStarted();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d(TAG, "Error Code: " + errorCode);
			// Every reported load error, not only a lost connection, replaces the page with this
			// fixed text.
			view.loadData("No Internet Connection. Please try again.",
					"text/html", "UTF-8");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Stops the load and clears the history so that back can't return to the wall's
			// earlier pages. The listener then handles the URL, and returning true stops the
			// WebView from loading it.
			view.stopLoading();
			view.clearHistory();
			mWebViewListener.onOfferClicked(url);

			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when there is history to return to; otherwise the key goes to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this != null && canGoBack()) {
			goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
