/*
 * Runnable that reports a push-ad open and then opens a URL in an outside app. It starts
 * Service1373235031 with the open-push action, the payload and the activity intent's extras. It
 * then views the URL, cancels the pending hideRunnable and finishes the activity.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;

class OpenUrlTask implements Runnable {
	final AdActivity.PushBoxInterface pushBox;
	final String payload;
	final String url;

	OpenUrlTask(final AdActivity.PushBoxInterface pushBox, final String payload, final String url) {
		this.pushBox = pushBox;
		this.payload = payload;
		this.url = url;
	}

	@Override
	public void run() {
		final Intent serviceIntent = new Intent(pushBox.activity,Service1373235031.class);
		serviceIntent.putExtra(AdConstants.EXTRA_ACTION, AdConstants.ACTION_OPEN_PUSH);
		AdPrefs.recordLaunch(pushBox.activity);
		serviceIntent.putExtra(AdConstants.EXTRA_PAYLOAD, payload);
		// putExtras copies every extra from the activity's intent after the payload, so a key of
		// the same name there replaces the value set above.
		serviceIntent.putExtras(pushBox.activity.getIntent());

		pushBox.activity.startService(serviceIntent);
		try {
			final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pushBox.activity.startActivity(viewIntent);
		}catch(final Throwable t) {
			//ignore
		}

		// Cancelling before finish keeps hideRunnable from firing on the finished activity.
		pushBox.activity.handler.removeCallbacks(pushBox.activity.hideRunnable);
		pushBox.activity.finish();


	}

}
