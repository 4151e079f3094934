package mobile.app.topitup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The ad banner. While it is attached to a shown screen it asks the ad server for a banner
 * (AdFetcher, on fetchThread), shows it (a web page or an image) in a BannerFlipper, asks again
 * after the ad's nextmessagecheck, hides it when it expires or when there is none, and opens the
 * ad on a tap. Usable from XML:
 * {@code <mobile.app.topitup.BannerAdView1373235031 android:id="@+id/banner" .../>}; the
 * attribute demoMode="true" (no namespace) asks for demo ads.
 */
public class BannerAdView1373235031 extends FrameLayout {
    private static final String TAG = "BannerAdView1373235031";
    private static final long DEFAULT_NEXT_CHECK_MS = 60000L;
    private static final int WEB_BANNER_HEIGHT_DP = 50;
    private static final int IMAGE_TIMEOUT_MS = 20000;

    final Context context;
    boolean demoMode;
    volatile BannerAd currentAd;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Posted by AdFetcher when there is no ad (or no answer): hidden until the next check. */
    final Runnable noAdRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
            scheduleNextFetch();
        }
    };
    /** Posted by AdFetcher with a new currentAd to show. */
    final Runnable showAdRunnable = new BannerUpdateTask(this);
    volatile Thread fetchThread;
    volatile boolean mIsInForeground;
    boolean touchMoved;
    /** The refresh posted to the handler and not yet run (null when none). */
    volatile BannerRefreshTask refreshTask;

    private final BannerFlipper flipper;
    private final BannerReceiver receiver = new BannerReceiver(this);
    private boolean receiverRegistered;
    private Timer timer;
    private TimerTask refreshTimerTask;
    private TimerTask hideTimerTask;
    /** When the next fetch is due (ms timestamp); 0: now. */
    private volatile long nextFetchAt;

    public BannerAdView1373235031(final Context context) {
        this(context, null);
    }

    public BannerAdView1373235031(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        demoMode = attrs != null && attrs.getAttributeBooleanValue(null, "demoMode", false);
        // Taps reach the banner through BannerTouchListener, which hands them on to onTouchEvent.
        setClickable(true);
        flipper = new BannerFlipper(this, context);
        flipper.setInAnimation(context, android.R.anim.fade_in);
        flipper.setOutAnimation(context, android.R.anim.fade_out);
        addView(flipper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            timer = new Timer(TAG, true);
        }
        if (!receiverRegistered) {
            final IntentFilter filter = new IntentFilter(AdConstants.RESUME_BROADCAST_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            receiverRegistered = true;
        }
        mIsInForeground = false;
        updateForeground();
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsInForeground = false;
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
            receiverRegistered = false;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        refreshTimerTask = null;
        hideTimerTask = null;
        handler.removeCallbacks(refreshTask);
        refreshTask = null;
        // Attached again, it fetches at once.
        nextFetchAt = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Its own visibility only says whether there is an ad; the screen's says whether it runs
        // (a stopped activity's window is made invisible).
        if (changedView != this) {
            updateForeground();
        }
    }

    /** In the foreground while attached to a shown screen; coming back there, it resumes. */
    private void updateForeground() {
        final ViewParent parent = getParent();
        final boolean foreground = isAttachedToWindow() && (!(parent instanceof View) || ((View) parent).isShown());
        final boolean wasInForeground = mIsInForeground;
        mIsInForeground = foreground;
        if (foreground && !wasInForeground) {
            resume();
        }
    }

    /**
     * Goes on after a pause (screen hidden, BannerReceiver's broadcast): fetches now when a fetch
     * is due (first time, missed while paused, after a tap), else waits for the one scheduled.
     */
    void resume() {
        if (!mIsInForeground || timer == null) {
            return;
        }
        if (System.currentTimeMillis() >= nextFetchAt) {
            loadNextAd();
        }
    }

    /** Asks for the next ad: posts a refresh to the main thread (from any thread). */
    void loadNextAd() {
        final BannerRefreshTask task = new BannerRefreshTask(this);
        final BannerRefreshTask pending = refreshTask;
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        refreshTask = task;
        handler.post(task);
    }

    /** Starts a fetch unless one is running; on the main thread, through refreshTask. */
    void refresh() {
        refreshTask = null;
        if (!mIsInForeground || timer == null) {
            // Paused or detached: resume() fetches when the banner is back.
            return;
        }
        final Thread running = fetchThread;
        if (running != null && running.isAlive()) {
            return;
        }
        // Should the fetch end without an answer, the next check comes after the current interval.
        scheduleNextFetch();
        final Thread thread = new Thread(new AdFetcher(this), "BannerAdFetcher");
        thread.setUncaughtExceptionHandler(new BannerExceptionHandler(this));
        fetchThread = thread;
        thread.start();
    }

    /** Schedules the next fetch after currentAd's nextmessagecheck (a minute without one). */
    private void scheduleNextFetch() {
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
        if (timer == null) {
            return;
        }
        final BannerAd ad = currentAd;
        long delay = ad == null ? 0 : ad.getNextmessagecheck();
        if (delay <= 0) {
            delay = DEFAULT_NEXT_CHECK_MS;
        }
        nextFetchAt = System.currentTimeMillis() + delay;
        refreshTimerTask = new BannerRefreshTimerTask(this);
        timer.schedule(refreshTimerTask, delay);
    }

    /** Schedules hideAd() at the ad's expiry time, when it has one. */
    private void scheduleHide(final BannerAd ad) {
        if (hideTimerTask != null) {
            hideTimerTask.cancel();
            hideTimerTask = null;
        }
        if (timer == null || ad.getExpirytime() <= 0) {
            return;
        }
        hideTimerTask = new BannerHideTimerTask(this);
        timer.schedule(hideTimerTask, Math.max(0L, ad.getExpirytime() - System.currentTimeMillis()));
    }

    /** Hides the banner (from any thread), e.g. when its ad expires. */
    void hideAd() {
        handler.post(new BannerHideTask(this));
    }

    /** Shows currentAd; on the main thread, through showAdRunnable. */
    void updateBanner() {
        scheduleNextFetch();
        final BannerAd ad = currentAd;
        if (ad == null) {
            return;
        }
        showOptinIfAsked();
        scheduleHide(ad);
        if (ad.getBannerimageurl() != null) {
            loadImageBanner(ad);
        } else if (ad.getBannerurl() != null) {
            final WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new BannerWebViewClient(this));
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.loadUrl(ad.getBannerurl());
            showBanner(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(WEB_BANNER_HEIGHT_DP)));
        } else {
            Log.w(TAG, "ad without a banner");
            setVisibility(View.GONE);
        }
    }

    /** AdFetcher keeps the opt-in request in AdPrefs; it is shown once, with the next ad. */
    private void showOptinIfAsked() {
        if (!AdPrefs.getShowOptinDialog(context)) {
            return;
        }
        AdPrefs.setShowOptinDialog(context, false);
        try {
            final Intent intent = new Intent(context, OptinActivity1373235031.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "cannot show the opt-in", e);
        }
    }

    /** Downloads the banner image off the main thread, then shows it if the ad is still current. */
    private void loadImageBanner(final BannerAd ad) {
        final String imageUrl = ad.getBannerimageurl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = downloadImage(imageUrl);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ad != currentAd) {
                            return;
                        }
                        if (bitmap == null) {
                            setVisibility(View.GONE);
                            return;
                        }
                        final ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(bitmap);
                        final int width = ad.getBannerWidth() > 0 ? dp(ad.getBannerWidth())
                                : ViewGroup.LayoutParams.MATCH_PARENT;
                        final int height = ad.getBannerHeight() > 0 ? dp(ad.getBannerHeight())
                                : ViewGroup.LayoutParams.WRAP_CONTENT;
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        showBanner(imageView, params);
                    }
                });
            }
        }, "BannerAdImage").start();
    }

    private static Bitmap downloadImage(final String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "banner image answered " + connection.getResponseCode());
                return null;
            }
            final InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot load the banner image", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Flips to the new banner; the one before stays only for the flip. */
    private void showBanner(final View banner, final FrameLayout.LayoutParams params) {
        while (flipper.getChildCount() > 1) {
            final View old = flipper.getChildAt(0);
            flipper.removeViewAt(0);
            if (old instanceof WebView) {
                ((WebView) old).destroy();
            }
        }
        banner.setOnTouchListener(new BannerTouchListener(this));
        flipper.addView(banner, params);
        flipper.setDisplayedChild(flipper.getChildCount() - 1);
        setVisibility(View.VISIBLE);
    }

    /** A tap on the banner: once the user is back from the ad, a fresh ad is fetched. */
    void beforeAdClick() {
        nextFetchAt = 0;
    }

    /** Opens currentAd's link and reports the click (AdLinkLauncher). */
    void onAdClick() {
        final BannerAd ad = currentAd;
        if (ad == null) {
            return;
        }
        final String url = clickUrl(ad);
        if (url == null) {
            Log.w(TAG, "ad without a link");
            return;
        }
        new AdLinkLauncher(new AdLink(context, ad.getCreativeId(), url)).run();
    }

    /** The ad's url; for call and SMS ads the number itself when direct or without a url. */
    private static String clickUrl(final BannerAd ad) {
        final String number = ad.getPhonenumber();
        final boolean direct = "true".equals(ad.getDirect()) || ad.getUrl() == null;
        if (number != null && direct) {
            if ("call".equals(ad.getAdtype())) {
                return AdConstants.TEL_SCHEME + number;
            }
            if ("sms".equals(ad.getAdtype())) {
                final String body = ad.getSmsbody();
                return "sms:" + number + (body == null ? "" : "?body=" + Uri.encode(body));
            }
        }
        return ad.getUrl();
    }

    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
