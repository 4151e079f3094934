/*
 * Handles the install referrer broadcast: it extracts the campaign value from the referrer extra
 * and stores it through PreferencesManager. On the first broadcast that carries a referrer, it
 * also fires a conversion pixel with device id, SIM country, network operator and the URL-encoded
 * raw referrer.
 */
package mobile.app.topitup.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.utils.PostInstallationPixelTask;

public class CampaignReceiver extends BroadcastReceiver {

	static final String TAG = CampaignReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Obtain the raw referrer string. 
		String rawReferrer = intent.getStringExtra("referrer");
		String referrerEncoded = "";
		Log.d(TAG, "Campaign Receiver received broadcast");
		if (rawReferrer != null) {
			
			Log.d(TAG, "raw: "+rawReferrer);
			String distilledReferrer;
			
            // Parse the referrer.
			if(rawReferrer.contains("referrer="))
			{
				// Takes the text after the first referrer= (9 characters) up to the next &. For
				// utm_source=a&referrer=topitapp_x42&b=1 this yields topitapp_x42, which the next
				// step turns into x42.
				distilledReferrer = rawReferrer.substring(rawReferrer.indexOf("referrer=") + 9).split("&")[0];
			}
			else
			{
				distilledReferrer = rawReferrer;
			}
			
			//If referrer contains topitapp_
			if(distilledReferrer.contains("topitapp_"))
				distilledReferrer = distilledReferrer.replaceAll("topitapp_", "");
			
			PreferencesManager.getInstance(context).setInstallReferrer(distilledReferrer);

			try {
				// If encoding fails, the pixel is sent with an empty referrer.
				referrerEncoded  = URLEncoder.encode(rawReferrer,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			    // The flag defaults to false, so the pixel fires once and the flag is set right
			    // after; later referrer broadcasts only update the stored referrer.
			    if (!prefs.getBoolean("firstTime", false)) {
			             
			        /*
			         * Ad conversion pixel
			         */
			        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			        String deviceId = telMgr.getDeviceId();
			        String countryId = telMgr.getSimCountryIso().toUpperCase();
			        String carrierId = telMgr.getNetworkOperator().toUpperCase();			        
			        new PostInstallationPixelTask(deviceId,countryId,carrierId,referrerEncoded).execute();

			        /*
			         * save status firstTime has been configure 
			         */			    
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putBoolean("firstTime", true);
			        editor.commit();

			    }
			    
				
				String referrer = "";
				try {
					// The decoded form is only logged.
					referrer = URLDecoder.decode(rawReferrer,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "decoded: "+referrer);
			} 
		}
	}
