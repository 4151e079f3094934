/*
 * Runnable that reports a push-ad open and then passes the ad's action on to the activity. It
 * starts Service1373235031 with the open-push action and the payload, and calls
 * AdPrefs.recordLaunch before that.
 */
package mobile.app.topitup;

import android.content.Intent;

class AdActionTask implements Runnable {
	final AdActivity.PushBoxInterface pushBox;
	final String payload;
	final String actionCode;
	final String targetPackageOrNumber;
	final String message;
	final String nameOfClass;

	AdActionTask(final AdActivity.PushBoxInterface pushBox, final String payload, final String actionCode, final String targetPackageOrNumber, final String message, final String nameOfClass) {
		this.pushBox = pushBox;
		this.payload = payload;
		this.actionCode = actionCode;
		this.targetPackageOrNumber = targetPackageOrNumber;
		this.message = message;
		this.nameOfClass = nameOfClass;
	}

	@Override
	public void run() {
		final Intent serviceIntent = new Intent(pushBox.activity,Service1373235031.class);
		serviceIntent.putExtra(AdConstants.EXTRA_ACTION, AdConstants.ACTION_OPEN_PUSH);
		serviceIntent.putExtra(AdConstants.EXTRA_PAYLOAD, payload);
		AdPrefs.recordLaunch(pushBox.activity);
		pushBox.activity.startService(serviceIntent);
		// This runs only after the service start, and it receives the stored code, target, message
		// and class name unchanged.
		pushBox.activity.handleAction(actionCode, targetPackageOrNumber, message, nameOfClass);
	}
}
