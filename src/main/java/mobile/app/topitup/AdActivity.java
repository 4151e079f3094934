package mobile.app.topitup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The push box: shows the ad page (extra AdConstants.EXTRA_URL) in a dialog once it has loaded,
 * closes itself after AdConstants.EXTRA_CLOSE_DELAY seconds (0: stays) and runs what the page
 * asks through the JavaScript object "PushBox" (PushBoxInterface). Each action reports the open,
 * with the push's AdConstants.EXTRA_PAYLOAD, to the ad server.
 */
public class AdActivity extends Activity {
    private static final String TAG = "AdActivity";
    /** The name the page's JavaScript reaches PushBoxInterface under. */
    static final String JS_INTERFACE_NAME = "PushBox";

    final Handler handler = new Handler();
    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    Dialog adDialog;
    int closeDelaySeconds;
    View contentView;
    ProgressDialog loadingDialog;
    WebView webView;
    String payload;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Intent intent = getIntent();
        final String url = intent.getStringExtra(AdConstants.EXTRA_URL);
        payload = intent.getStringExtra(AdConstants.EXTRA_PAYLOAD);
        closeDelaySeconds = readCloseDelay(intent);
        if (url == null || url.length() == 0) {
            Log.w(TAG, "no ad page to show");
            finish();
            return;
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PushBoxInterface(this), JS_INTERFACE_NAME);
        webView.setWebViewClient(new AdWebViewClient(this));

        final FrameLayout frame = new FrameLayout(this);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setVisibility(View.INVISIBLE);
        contentView = frame;

        // Shown by AdWebViewClient once the page has loaded; closing it closes the push box.
        adDialog = new Dialog(this);
        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adDialog.setCancelable(true);
        adDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        loadingDialog.show();

        webView.loadUrl(url);
    }

    private static int readCloseDelay(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final Object value = extras == null ? null : extras.get(AdConstants.EXTRA_CLOSE_DELAY);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad close delay " + value);
            }
        }
        return 0;
    }

    /**
     * Runs an action of the page after its open was reported, then closes the push box.
     * actionCode AdConstants.ACTION_CODE_LAUNCH_APP opens the app targetPackageOrNumber (its
     * activity nameOfClass when given), ACTION_CODE_MARKET its store page, ACTION_CODE_SMS an SMS
     * to the number targetPackageOrNumber with the text message.
     */
    void handleAction(final String actionCode, final String targetPackageOrNumber, final String message,
            final String nameOfClass) {
        handler.removeCallbacks(hideRunnable);
        Intent intent = null;
        if (AdConstants.ACTION_CODE_LAUNCH_APP.equals(actionCode) && targetPackageOrNumber != null) {
            if (nameOfClass != null && nameOfClass.length() > 0) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(targetPackageOrNumber, nameOfClass));
            } else {
                intent = getPackageManager().getLaunchIntentForPackage(targetPackageOrNumber);
            }
            if (intent == null) {
                // Not installed: its store page instead.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AdConstants.MARKET_URL + targetPackageOrNumber));
            }
        } else if (AdConstants.ACTION_CODE_MARKET.equals(actionCode) && targetPackageOrNumber != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AdConstants.MARKET_URL + targetPackageOrNumber));
        } else if (AdConstants.ACTION_CODE_SMS.equals(actionCode) && targetPackageOrNumber != null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(AdConstants.SMS_SCHEME + targetPackageOrNumber));
            intent.putExtra("sms_body", message);
        } else {
            Log.w(TAG, "unknown action " + actionCode);
        }
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Throwable t) {
                Log.w(TAG, "cannot run action " + actionCode, t);
            }
        }
        finish();
    }

    /** Keeps the extra of the number the user chose to dial. */
    void recordDialExtra(final String extra) {
        AdPrefs.setDialExtra(this, extra);
    }

    /** Replaces the ad page with the message; the push box closes when the user dismisses it. */
    void doPostMessage(final String title, final String message) {
        if (adDialog != null) {
            adDialog.dismiss();
        }
        final AlertDialog messageDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        adDialog = messageDialog;
        messageDialog.show();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(hideRunnable);
        dismiss(loadingDialog);
        dismiss(adDialog);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
        // Banners paused behind the push box go on.
        final Intent resume = new Intent(AdConstants.RESUME_BROADCAST_ACTION);
        resume.setPackage(getPackageName());
        sendBroadcast(resume);
    }

    private static void dismiss(final Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * What the ad page's JavaScript calls, as window.PushBox.*; each call runs on the main thread.
     */
    public static class PushBoxInterface {
        final AdActivity activity;

        PushBoxInterface(final AdActivity activity) {
            this.activity = activity;
        }

        /** Opens url in the browser (or the app that takes it) and closes the push box. */
        @JavascriptInterface
        public void openUrl(final String url) {
            activity.handler.post(new OpenUrlTask(this, activity.payload, url));
        }

        /** Fills in the dialer with phoneNumber and closes the push box; extra is kept when given. */
        @JavascriptInterface
        public void dial(final String phoneNumber, final String extra) {
            activity.handler.post(new DialTask(this, activity.payload, extra, phoneNumber));
        }

        /** Shows title and message in place of the page, until the user dismisses them. */
        @JavascriptInterface
        public void postMessage(final String title, final String message) {
            activity.handler.post(new ServiceLaunchTask(this, activity.payload, title, message));
        }

        /** Runs another action (see AdActivity.handleAction) and closes the push box. */
        @JavascriptInterface
        public void action(final String actionCode, final String targetPackageOrNumber, final String message,
                final String nameOfClass) {
            activity.handler.post(new AdActionTask(this, activity.payload, actionCode, targetPackageOrNumber,
                    message, nameOfClass));
        }

        /** Closes the push box without an action. */
        @JavascriptInterface
        public void close() {
            activity.handler.post(activity.hideRunnable);
        }
    }
}
