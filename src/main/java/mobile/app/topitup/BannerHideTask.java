/*
 * Hides the banner view with GONE, so it also gives up its layout space. As a view change, it must
 * run on the UI thread.
 */
package mobile.app.topitup;

import android.view.View;

class BannerHideTask implements Runnable{
			   final BannerAdView1373235031 view;
		        BannerHideTask(BannerAdView1373235031 view){
		        	this.view = view;
		        }
				
				@Override
				public void run() {
					view.setVisibility(View.GONE);
				}
			}
