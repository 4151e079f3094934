/*
 * A Runnable that calls the banner view's updateBanner when run.
 */
package mobile.app.topitup;

class BannerUpdateTask implements Runnable{
			   final BannerAdView1373235031 view;
		        BannerUpdateTask(BannerAdView1373235031 view){
		        	this.view = view;
		        }
				
				@Override
				public void run() {
					view.updateBanner();
				}
			}
