/*
 * A broadcast receiver that, on the SDK resume action, schedules the banner's resume after a
 * delay, but only while the view is in the foreground.
 */
package mobile.app.topitup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BannerReceiver extends BroadcastReceiver {
    final BannerAdView1373235031 view;
    BannerReceiver(BannerAdView1373235031 view) {
    	this.view = view;
    }
			
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AdConstants.RESUME_BROADCAST_ACTION.equals(intent.getAction()) && view.mIsInForeground) {
        	// postDelayed on the view runs BannerResumeTask on the UI thread after 3000 ms (three
        	// seconds).
        	view.postDelayed(new BannerResumeTask(this), 3000);
        }
    }
}
