/*
 * Tells the SDK listener that no ad was served because the response body lacked the
 * nextmessagecheck or host key.
 */
package mobile.app.topitup;

class AdFetchInvalidNotifier implements Runnable{
   		final AdFetcher parent;
   		AdFetchInvalidNotifier(AdFetcher parent){
   			this.parent = parent;
   		}
		@Override
		public void run() {
			mmsdk1373235031.listener.adServed(false);
		}
	}
