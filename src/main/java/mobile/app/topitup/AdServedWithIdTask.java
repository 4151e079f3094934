/*
 * Tells the SDK listener that an ad was served once the reply carried a numeric message id.
 */
package mobile.app.topitup;

class AdServedWithIdTask implements Runnable{
   		final AdFetcher parent;
   		final long messageId;
   		AdServedWithIdTask(AdFetcher parent,long messageId){
   			this.parent = parent;
   			this.messageId = messageId;
   		}
		@Override
		public void run() {
			mmsdk1373235031.listener.adServed(true);
		}
	}
