/*
 * Tells the SDK listener that no ad was served because the fetch threw an exception or its JSON
 * could not be handled.
 */
package mobile.app.topitup;

class AdFetchErrorNotifier implements Runnable{
   		final AdFetcher parent;
   		AdFetchErrorNotifier(AdFetcher parent){
   			this.parent = parent;
   		}
		@Override
		public void run() {
			mmsdk1373235031.listener.adServed(false);
		}
	}
