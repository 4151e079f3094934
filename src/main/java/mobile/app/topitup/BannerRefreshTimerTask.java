/*
 * A timer task that asks the banner to load its next ad each time it fires, running on the Timer
 * thread.
 */
package mobile.app.topitup;

import java.util.TimerTask;

  class BannerRefreshTimerTask extends TimerTask {
      private final BannerAdView1373235031 view;
      public BannerRefreshTimerTask(BannerAdView1373235031 view) {
          this.view = view;
      }

      @Override
      public void run() {
          view.loadNextAd();
      }
  }
