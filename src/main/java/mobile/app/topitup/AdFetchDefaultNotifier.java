/*
 * Tells the SDK listener that no ad was served because the server replied with an ad channel the
 * banner does not display.
 */
package mobile.app.topitup;

class AdFetchDefaultNotifier implements Runnable{
   		final AdFetcher parent;
   		AdFetchDefaultNotifier(AdFetcher parent){
   			this.parent = parent;
   		}
		@Override
		public void run() {
			mmsdk1373235031.listener.adServed(false);
		}
	}
