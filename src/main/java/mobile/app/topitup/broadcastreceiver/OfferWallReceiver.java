package mobile.app.topitup.broadcastreceiver;

import android.content.Intent;
import android.util.Log;

import gcm.GcmBroadcastReceiver;

import mobile.app.topitup.service.OfferWallIntentService;

/**
 * 
 * This class is used to handle all GCM push notification. It sends the GCM to
 * {@link OfferWallIntentService}
 * 
 * 
 */
public class OfferWallReceiver extends GcmBroadcastReceiver {
	private static final String TAG = "OFFERWALLRECEIVER";

	public OfferWallReceiver() {
		
		Log.d(TAG, "GCM trigger");
	}

	@Override
	protected String getGcmIntentServiceClassName(Intent intent) {
		return OfferWallIntentService.class.getName();
	}
}
