/*
 * Follows a click-through link's redirect chain inside a WebView until it reaches a Google Play
 * address, then passes that store address to the fragment instead of loading it. Each intercepted
 * URL is counted and checked for a clickid query value. The first new URL also starts a 20-second
 * timer that reports a store error unless a store address arrives first. Store URLs that carry a
 * referrer are parsed for package id and referrer and sent with the saved click id; others go to a
 * separate callback. The shared fields are reset by clearData or StopWebViewLoading between
 * offers, and init must come first.
 */
package mobile.app.topitup.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobile.app.topitup.listener.RedirectHistoryWebViewListener;

public class RedirectHistoryWebView extends WebView {

	private static final String TAG = "OfferWallWebView";

	private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;

	private int mRedirectedCount = 0;
	private String mClickId = "";
	private String mLastUrl = "";
	private CountDownTimer mRedirectionWait;

	private RedirectWebClient webClient;

	public RedirectHistoryWebView(Context context) {
		super(context);
	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RedirectHistoryWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resets all redirect state and cancels any pending timeout, so an earlier chain can't report
	 * an error later. It does not stop the page that is loading.
	 */
	public void clearData() {
		if (mRedirectionWait != null) {
			mRedirectionWait.cancel();
		}
		mRedirectionWait = null;
		mRedirectedCount = 0;
		mClickId = "";
		mLastUrl = "";
	}

	public void init(Fragment fragment) {
		// Client
		webClient = new RedirectWebClient();
		setWebViewClient(webClient);

		// Settings
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) fragment;
	}

	/**
	 * Ends the chain and cancels the timeout. Any exception is ignored, including the one raised
	 * when init has not yet set webClient.
	 */
	public void StopWebViewLoading() {
		try {
			stopLoading();
			clearHistory();
			webClient.StopTimer();
		} catch (Exception e) {

		}
	}

	private class RedirectWebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		public void StopTimer() {
			if (mRedirectionWait != null) {
				try {
					mRedirectionWait.cancel();
					mRedirectionWait = null;
				} catch (Exception ex) {

				}
			}
			mRedirectedCount = 0;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {

			super.shouldOverrideUrlLoading(view, url);

			Log.d(TAG, "LoadUrl: " + url);

			mRedirectedCount += 1;

			// Report an error if the redirect chain does not reach the store in time
			if (mRedirectionWait == null && !url.equals(mLastUrl)) {
				// Runs 20000 ms with 5000 ms ticks that do nothing; only onFinish reports. A timer
				// is created only when none is pending, so later redirects don't restart the
				// countdown.
				mRedirectionWait = new CountDownTimer(20 * 1000, 5 * 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						mRedirectHistoryWebViewListener.onMarketUrlError(url);
					}
				};

				mRedirectionWait.start();
			}
			mLastUrl = url;
			Log.i("mRedirectCounter:", " " + mRedirectedCount);

			CheckForClickId(url);

			if (isPlayStoreUrl(url)) {
				StopTimer();
				view.stopLoading();
				view.clearHistory();

				String storeUrl = "";

				if ((url.startsWith("http:") || url.startsWith("https:")) && url.contains("apps/")) {
					storeUrl = "market://" + url.split("apps/")[1];
				} else {
					storeUrl = url;
				}

				if (storeUrl.contains("referrer")) {

					String packageName = "";
					String referral = "";
					try {

						Uri marketUri = Uri.parse(storeUrl);

						packageName = marketUri.getQueryParameter("id");
						referral = marketUri.getQueryParameter("referrer");

						mRedirectHistoryWebViewListener.onMarkAppDetails(
								packageName, referral, mClickId);

						// The click id is sent once and then cleared, so the next chain records
						// its own.
						mClickId = "";

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					mRedirectHistoryWebViewListener.onMarketUrlLoaded(storeUrl);
				} else {
					mRedirectHistoryWebViewListener
							.onMarketUrlWithoutReferrer(storeUrl);
				}

				// The store address went to the listener; the WebView doesn't load it itself.
				return true;
			}

			// Returning false lets the WebView follow non-store redirects itself.
			return false;
		}

		public void CheckForClickId(String url) {

			try {
				// Only the first clickid found in a chain is kept, until a reset sets the field
				// back to "".
				if (url.contains("clickid") && mClickId == "") {
					Uri uri = Uri.parse(url);
					mClickId = uri.getQueryParameter("clickid");
				}
			} catch (Exception ex) {

			}
		}

		public boolean isPlayStoreUrl(String url) {

			boolean isStoreUrl = false;

			// Only these three prefixes count as the store; any other host keeps redirecting
			// inside the WebView.
			if (url.startsWith("http://play.google.com/store")
					|| url.startsWith("https://play.google.com/store")
					|| url.startsWith("market://")) {
				isStoreUrl = true;
			}
			return isStoreUrl;
		}
	}

}
