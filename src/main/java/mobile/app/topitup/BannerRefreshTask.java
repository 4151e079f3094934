/*
 * Runnable that calls refresh on the banner view it was built with.
 */
package mobile.app.topitup;

class BannerRefreshTask implements Runnable {
	final BannerAdView1373235031 view;

	BannerRefreshTask(final BannerAdView1373235031 view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.refresh();
	}

}
