/*
 * Opens an ad link. When a context is present, it first asks Service1373235031 to record a click
 * with the link's tracking id, then starts an ACTION_VIEW intent for the link's URL.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.net.Uri;

class AdLinkLauncher implements Runnable{
		final AdLink link;
		
		AdLinkLauncher(AdLink link){
			this.link = link;
		}
		
		@Override
		public void run() {
			if (link.context != null) {
				Intent serviceIntent =  new  Intent(link.context,
						Service1373235031.class); 
				serviceIntent.putExtra(AdConstants.EXTRA_ACTION, AdConstants.ACTION_CLICK);
				serviceIntent.putExtra(AdConstants.EXTRA_TRACKING_ID, link.trackingId);
				link.context.startService(serviceIntent);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.url));
				// The context may not be an Activity, and starting an activity from a non-activity
				// context throws unless FLAG_ACTIVITY_NEW_TASK is set.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				link.context.startActivity(intent);
			}
		}
	}
