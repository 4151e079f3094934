/*
 * A ViewFlipper for the banner whose detach always stops flipping, even when the superclass detach
 * throws.
 */
package mobile.app.topitup;

import android.content.Context;
import android.widget.ViewFlipper;

class BannerFlipper extends ViewFlipper  {
    		final BannerAdView1373235031 view;
			BannerFlipper(BannerAdView1373235031 view, Context ctx){
				super(ctx);
				this.view = view;
			}
			
			/**
			 * Exceptions from the framework detach are swallowed so that stopFlipping still runs
			 * once the view leaves the window.
			 */
			@Override
		    protected void onDetachedFromWindow() {
				try {
		            super.onDetachedFromWindow();
				} catch (IllegalArgumentException e) {
		        }catch (Throwable e) {
		        }
		        stopFlipping();
		    }
    	}
