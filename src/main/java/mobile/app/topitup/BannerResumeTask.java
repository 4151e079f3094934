/*
 * Resumes the banner that the owning receiver is bound to when run; BannerReceiver posts it after
 * a delay.
 */
package mobile.app.topitup;

class BannerResumeTask implements Runnable{
			   final BannerReceiver receiver;
		        BannerResumeTask(BannerReceiver receiver){
		        	this.receiver = receiver;
		        }
				
				@Override
				public void run() {
					receiver.view.resume();
				}
			}
