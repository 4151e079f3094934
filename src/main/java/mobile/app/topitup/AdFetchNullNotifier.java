/*
 * Tells the SDK listener that no ad was served because the HTTP request returned no response
 * entity.
 */
package mobile.app.topitup;

class AdFetchNullNotifier implements Runnable{
   		final AdFetcher parent;
   		AdFetchNullNotifier(AdFetcher parent){
   			this.parent = parent;
   		}
		@Override
		public void run() {
			mmsdk1373235031.listener.adServed(false);
		}
	}
