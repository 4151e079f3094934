/*
 * Plain mutable holder for a market URL, its validity flag, a click id and a long total time, each
 * with its own getter and setter.
 */
package mobile.app.topitup.data.adwall;

public class MarketReport {
		/**
		 * Starts false, so a report counts as invalid until setValidURL(true) is called.
		 */
		private boolean mValidURL = false;
		private String mMarketURL;
		private String mClickId;
		private long mTotalTime;
		
		public boolean isValidURL() {
			return mValidURL;
		}
				
		public void setValidURL(boolean validUrl) {
			this.mValidURL = validUrl;
		}
		
		
		public String getMarketURL() {
			return mMarketURL;
		}
		
		public void setMarketURL(String marketUrl) {
			this.mMarketURL = marketUrl;
		}

		public String getClickId() {
			return mClickId;
		}

		public void setClickId(String clickId) {
			this.mClickId = clickId;
		}

		public long getTotalTime() {
			return mTotalTime;
		}

		public void setTotalTime(long totalTime) {
			this.mTotalTime = totalTime;
		}
		
		
}
