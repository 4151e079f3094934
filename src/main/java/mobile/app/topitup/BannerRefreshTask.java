package mobile.app.topitup;

/**
 * Runs the banner view's refresh whenever it is posted or scheduled.
 */
class BannerRefreshTask implements Runnable {
	final BannerAdView view;

	BannerRefreshTask(final BannerAdView v) {
		view = v;
	}

	@Override
	public void run() {
		view.refresh();
	}

}
