/*
 * An activity that only shows the opt-in dialog. onCreate hides the title and calls showDialog(0),
 * which has the platform call onCreateDialog to build an OptinDialog. The dialog shows the HTML
 * text saved in AdPrefs in a WebView above a bottom bar with Cancel and Confirm, and schedules
 * OptinTimeoutTask five minutes later on the activity's handler. Back, cancelling the dialog, or a
 * failure while building it all finish the activity, and onDestroy removes the pending timeout.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OptinActivity1373235031 extends Activity{
    /**
     * This field is static, so it outlives any single activity instance. onKeyDown destroys it on
     * Back.
     */
    static WebView webView;
    OptinDialog dialog;
    static String optoutValue = "optout";
    Handler handler = new Handler();
    /**
     * The timeout task is built against this activity; the dialog posts it and onDestroy removes
     * it.
     */
    Runnable hideRunnable = new OptinTimeoutTask(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // showDialog(0) has the platform call onCreateDialog with id 0 the first time, after which
        // the activity manages the dialog.
        showDialog(0);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	dialog = new OptinDialog(this,this);
        return dialog;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// onDestroy reads the handler field again, so it removes the callback from the handler
    	// that buildContent posted to.
    	handler.removeCallbacks(hideRunnable);
    }

	/**
	 * An alert dialog built entirely in code. It receives the activity twice, once as owner and
	 * once as its Context.
	 */
	public class OptinDialog extends AlertDialog {
	    final OptinActivity1373235031 activity;
	    Context context;

	    protected OptinDialog(OptinActivity1373235031 activity, Context context) {
	        super(context);
	        this.activity = activity;
	        this.context = context;
	        // Content is built in the constructor, so the WebView, timeout and listeners all exist
	        // before the dialog is shown.
	        buildContent();
	    }
	 
	    private void buildContent() {
	        try {
	            setTitle("Privacy Policy & Advertising Terms");
	            
	        	int startColor = Color.parseColor("#A5A5A5");
				int middleColor = Color.parseColor("#9C9C9C");
				int endColor = Color.parseColor("#929493");
	            int[] colors = new int[] {startColor,middleColor,endColor};
	            GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
	            
	        	LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	            LinearLayout messageView = new LinearLayout(context);
	            messageView.setLayoutParams(viewParams);
	            messageView.setOrientation(LinearLayout.VERTICAL);
	            
		    	// Display density scales the 60-unit bar height to pixels; at density 2.0 the bar
		    	// is 120 px.
		    	final float scale = context.getResources().getDisplayMetrics().density;
	            
		        LinearLayout buttonGroup = new LinearLayout(context);
		        buttonGroup.setGravity(Gravity.CENTER);
		        // The gradient is only the bar's first background, because setBackgroundColor
		        // further down replaces it with plain light grey.
		        buttonGroup.setBackgroundDrawable(shape);
		        LinearLayout.LayoutParams buttonGroupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(60*scale) , 2f);
		        // The WebView area fills the height but keeps a bottom margin of 60*scale. This
		        // negative top margin of the same size pulls the bar up into that strip, so the
		        // bar stays visible below the text.
		        buttonGroupParams.topMargin = (int) -(60*scale);
		        buttonGroupParams.gravity = Gravity.BOTTOM;
		        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
		        buttonGroup.setLayoutParams(buttonGroupParams);
	            
	            LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
		        TextView cancelButton = new TextView(context);
		        cancelButton.setGravity(Gravity.CENTER);
		        cancelButtonParams.gravity = Gravity.CENTER;
		        cancelButton.setLayoutParams(cancelButtonParams);
		        cancelButton.setTextColor(Color.BLACK);
				cancelButton.setTextAppearance(context, android.R.style.TextAppearance_Widget_Button);
		        SpannableString stringButtonText = new SpannableString("Cancel");
				stringButtonText.setSpan(new UnderlineSpan(), 0, stringButtonText.length(), 0);
				cancelButton.setText(stringButtonText);
		        // The ids -2 and -1 equal DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
		        cancelButton.setId(-2);
		        buttonGroup.addView(cancelButton);
		        
	            LinearLayout.LayoutParams confirmButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f);
		        Button confirmButton = new Button(context);
		        confirmButton.setId(-1);
		        confirmButton.setLayoutParams(confirmButtonParams);
		        confirmButton.setText("Confirm");
		        buttonGroup.addView(confirmButton);
		        buttonGroup.setBackgroundColor(Color.LTGRAY);
	            
	            LinearLayout webViewLayout = new LinearLayout(context);
		    	LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		    	webViewLayoutParams.bottomMargin = (int) (60 * scale);
		    	webViewLayout.setLayoutParams(webViewLayoutParams);
	            webView = new WebView(context);
	            // The text comes from AdPrefs, where AdFetcher stores optindialogtext, and
	            // loadData renders it as HTML.
	            webView.loadData(AdPrefs.getOptinDialogText(activity), "text/html", "utf-8");
	            webView.setWebChromeClient(new WebChromeClient());
	            webView.setWebViewClient(new OptinWebViewClient(activity));
	            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	            webViewLayout.addView(webView);
	            
	            messageView.addView(webViewLayout);
	            messageView.addView(buttonGroup);
	            setView(messageView);
	            // The handler is replaced before posting, which is why onDestroy must read the
	            // field at the time it runs.
	            activity.handler = new Handler();
	        	// 300000 ms is five minutes; after that OptinTimeoutTask runs unless onDestroy has
	        	// removed it first.
	        	activity.handler.postDelayed(activity.hideRunnable, 300000L);
	        	setCancelable(true);
	        	// Back (or a touch outside) cancels the dialog: the screen closes with it, no answer kept.
	        	setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	    @Override
	        	    public void onCancel(DialogInterface d) {
	        	        activity.finish();
	        	    }
	        	});
	            
	            cancelButton.setOnClickListener(new OptinCancelListener(this));
	            confirmButton.setOnClickListener(new OptinConfirmListener(this));
	        }catch (Exception e) {
				activity.finish();
			}
	    }
	    
	}
   
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       try {
    	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
               if (dialog != null)
               dialog.dismiss();
               if (webView != null)
           	   webView.destroy();
            finish();
           }
       }catch (Exception e) {

       }
    	// True is returned for every key, not only Back, so the default Activity key handling
    	// never runs. A failure while closing is swallowed above.
    	return true;
    }


    @Override
    protected void onUserLeaveHint() {
     super.onUserLeaveHint();
    }
}
