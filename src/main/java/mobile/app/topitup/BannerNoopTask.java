package mobile.app.topitup;

/**
 * A Runnable whose run does nothing; it only holds a reference to the banner view.
 */
class BannerNoopTask implements Runnable{
		        final BannerAdView1373235031 view;
		        BannerNoopTask(BannerAdView1373235031 view){
		        	this.view = view;
		        }
				@Override
				public void run() {
				}
			}
