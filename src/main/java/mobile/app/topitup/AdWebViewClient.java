/*
 * WebViewClient for an AdActivity's ad page that reads and changes that activity's fields. When a
 * page finishes, it shows the ad dialog, schedules hideRunnable, reveals the content view and
 * dismisses the loading dialog. Any link the page tries to follow is opened in an outside app
 * instead, and the activity is then finished.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {

	final AdActivity activity;

	AdWebViewClient(final AdActivity adActivity) {
		this.activity = adActivity;
	}

	@Override
	public void onPageFinished(final WebView webView, final String url) {
		if (activity.adDialog != null) {
			activity.adDialog.show();
			if (activity.closeDelaySeconds > 0) {
				// The time is on the uptime clock, so a delay of 3 seconds posts hideRunnable 3000
				// ms from now. A delay of zero or less schedules nothing.
				final long atTime = SystemClock.uptimeMillis() + (activity.closeDelaySeconds*1000);
				activity.handler.postAtTime(activity.hideRunnable, atTime);
			}

		}
		if (activity.handler != null && activity.contentView != null) {
			activity.contentView.setVisibility(View.VISIBLE);
		}


		// Any exception from dismissing is swallowed so super.onPageFinished still runs.
		try {
			if(activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
			}
		} catch (Exception e) {

		}
		super.onPageFinished(webView, url);
	}



	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean rc = false;
		// now hide the loading text
		try {
			if(activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
			}
		} catch (Exception e) {

		}
		// Returning true stops the WebView from loading the URL itself. If building or starting
		// the intent throws, rc stays false and the WebView loads the page in place.
		try {
			final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(viewIntent);
			activity.finish();
			rc = true;
		}catch(final Throwable t) {
			//ignore
		}

		return rc;
	}

}
