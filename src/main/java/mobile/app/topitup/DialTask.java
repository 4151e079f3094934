/*
 * Runnable that reports a push-ad open and then opens the phone dialer. It starts
 * Service1373235031 with the open-push action and the payload after calling AdPrefs.recordLaunch.
 * It then dials the stored phone number and finishes the activity.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;

class DialTask implements Runnable {
	final AdActivity.PushBoxInterface pushBox;
	final String payload;
	final String extra;
	final String phone;

	DialTask(final AdActivity.PushBoxInterface pushBox, final String payload, final String extra, final String phone) {
		this.pushBox = pushBox;
		this.payload = payload;
		this.extra = extra;
		this.phone = phone;
	}

	@Override
	public void run() {
		final Intent serviceIntent = new Intent(pushBox.activity,Service1373235031.class);
		serviceIntent.putExtra(AdConstants.EXTRA_ACTION, AdConstants.ACTION_OPEN_PUSH);
		serviceIntent.putExtra(AdConstants.EXTRA_PAYLOAD, payload);
		AdPrefs.recordLaunch(pushBox.activity);
		pushBox.activity.startService(serviceIntent);
		//start intent for dialing number
		try {
			// A null or empty extra is skipped, so recordDialExtra runs only when there is text to
			// record.
			if ((null != extra) && (extra.length() > 0)) {
				pushBox.activity.recordDialExtra(extra);
			}
			// ACTION_DIAL only fills in the dialer, so the user still places the call. Any failure
			// here is ignored and the activity still finishes below.
			final Uri number = Uri.parse(AdConstants.TEL_SCHEME + phone );
			final Intent intent = new Intent(Intent.ACTION_DIAL, number);
			pushBox.activity.startActivity(intent);
		}
		catch (final Throwable t) {
			//ignore
		}

		pushBox.activity.finish();

	}

}
