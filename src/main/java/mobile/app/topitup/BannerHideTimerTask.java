/*
 * A timer task that calls the banner's hideAd when it fires, on the Timer's own thread rather than
 * the UI thread.
 */
package mobile.app.topitup;

import java.util.TimerTask;

  class BannerHideTimerTask extends TimerTask {
      private final BannerAdView1373235031 view;
      public BannerHideTimerTask(BannerAdView1373235031 view) {
          this.view = view;
      }

      @Override
      public void run() {
          view.hideAd();
      }
  }
