/*
 * Uncaught-exception handler whose only effect is to set the given banner view's refreshTask to
 * null.
 */
package mobile.app.topitup;

class BannerExceptionHandler implements Thread.UncaughtExceptionHandler {
	final BannerAdView1373235031 view;

	BannerExceptionHandler(final BannerAdView1373235031 view) {
		this.view = view;
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		view.refreshTask = null;
	}

}
