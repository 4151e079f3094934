/*
 * Runnable that cancels the pending hideRunnable and reports a push-ad open to Service1373235031.
 * The report carries the payload and the activity intent's extras. It then hands the title and
 * message to the activity's doPostMessage, and unlike the other tasks it does not finish the
 * activity.
 */
package mobile.app.topitup;

import android.content.Intent;

class ServiceLaunchTask implements Runnable {
	final AdActivity.PushBoxInterface pushBox;
	final String payload;
	final String title;
	final String message;

	ServiceLaunchTask(final AdActivity.PushBoxInterface pushBox, final String payload, final String title, final String message) {
		this.pushBox = pushBox;
		this.payload = payload;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		pushBox.activity.handler.removeCallbacks(pushBox.activity.hideRunnable);

		final Intent serviceIntent = new Intent(pushBox.activity,Service1373235031.class);
		serviceIntent.putExtra(AdConstants.EXTRA_ACTION, AdConstants.ACTION_OPEN_PUSH);
		AdPrefs.recordLaunch(pushBox.activity);
		serviceIntent.putExtra(AdConstants.EXTRA_PAYLOAD, payload);
		// Extras from the activity's intent are added last, so same-named keys there replace the
		// payload set above.
		serviceIntent.putExtras(pushBox.activity.getIntent());

		pushBox.activity.startService(serviceIntent);

		pushBox.activity.doPostMessage(title, message);

	}

}
