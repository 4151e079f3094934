/*
 * Tells a tap from a drag on the banner and turns a tap into an ad click. A press records the
 * start point and clears view.touchMoved, a move of more than 30 pixels on either axis sets it,
 * and a release clicks only if an ad is loaded and nothing moved.
 */
package mobile.app.topitup;

import android.view.MotionEvent;
import android.view.View;

class BannerTouchListener implements View.OnTouchListener  {
    		final BannerAdView1373235031 view;
			BannerTouchListener(BannerAdView1373235031 view){
				this.view = view;
			}
			/**
			 * The start point of the current gesture, recorded on ACTION_DOWN.
			 */
			private float downX;
			private float downY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					view.touchMoved = false;
					downX = event.getX();
					downY = event.getY();
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					// For example, a press at x=100 that moves to x=131 gives 31 > 30, so the
					// release counts as a drag, while x=130 is still a tap.
					if(Math.abs(downX - event.getX()) > 30) {
						view.touchMoved = true;
					}
				
					if(Math.abs(downY - event.getY()) > 30) {
						view.touchMoved = true;
					}
					// Move events are consumed here and never reach view.onTouchEvent.
					return true;
			    } else if(event.getAction() == MotionEvent.ACTION_UP) {
			        if(view.currentAd != null && !view.touchMoved){
			            view.beforeAdClick();
			        	view.onAdClick();
			        }
				}
				}catch (Throwable e) {}
				// Errors in the click path are swallowed so that down and up events still fall
				// through to the view's own handling.
				return view.onTouchEvent(event);
		    }
		   
    	}
