/*
 * Makes a HorizontalScrollView act as a pager whose pages are one view-width wide, counted from
 * the content's left padding. As the touch listener, onTouch stops any running snap and, when the
 * finger lifts, animates to a page boundary with the Scroller, driven by a task that reposts
 * itself on the view each frame. A background thread also turns the page every eight seconds by
 * posting to a Handler, and it skips one turn after each lift through the shared isInteracted
 * flag.
 */
package com.brivora.goldtelethon;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class ScrollPager implements View.OnTouchListener{
	
	private Scroller scroller;
	private Runnable task;
	private HorizontalScrollView mScrollView;
	private ViewGroup mContentView;
	private Thread scrollThread;
	/**
	 * Bound to the thread that builds the pager, so that thread needs a Looper, normally the main
	 * one, and the auto-advance work runs there.
	 */
	Handler mHandler = new Handler(); 
	boolean isInteracted = false;
	
	public ScrollPager(HorizontalScrollView scrollView, ViewGroup contentView){
		mScrollView = scrollView;
		mContentView = contentView;
		scroller = new Scroller(scrollView.getContext(), new OvershootInterpolator());
		task = new Runnable() {
			public void run() {
				// Each frame advances the animation and moves the view; reposting stops once the
				// Scroller reports it has finished.
				scroller.computeScrollOffset();
				mScrollView.scrollTo(scroller.getCurrX(), 0);
				if (!scroller.isFinished())
					mScrollView.post(this);
			}
		};
		// Auto-advances one page every 8 seconds unless the user touched the view meanwhile, until
		// interrupted
		scrollThread = new Thread(new Runnable() {
            public void run() {
               while(true) {
                       try {
                               Thread.sleep(8000);
                               if (!isInteracted){
                               mHandler.post(new Runnable() {
                                   public void run() {
                                	  int displayWidth = mScrollView.getWidth();
                   					int contentPaddingLeft = mContentView.getPaddingLeft();
                   					int contentWidth = mContentView.getWidth() - mContentView.getPaddingRight();
                   					
                   					int maxPageStart = contentWidth - displayWidth;
                   					int scrollX = mScrollView.getScrollX();
                   					
                   					int pageStart;
                   					// Adding half a width rounds to the nearest page. With width
                   					// 400, no padding and content 1200 wide, maxPageStart is 800.
                   					// At scrollX 800 this gives page 2 and start 800, so the view
                   					// jumps back to the start. At scrollX 390 it gives page 1 and
                   					// start 400, so the view pages right.
                   					int currentPage = ((scrollX + displayWidth / 2) - contentPaddingLeft) / displayWidth;
                   					pageStart = contentPaddingLeft + currentPage * displayWidth;
                   					
                   					if (pageStart >= maxPageStart) {
                   						mScrollView.fullScroll(View.FOCUS_LEFT);
                   					} else
                   						mScrollView.pageScroll(View.FOCUS_RIGHT);
                                   }
                               });
                               } else {
                            	   // A lift since the last tick skips only this one turn; clearing
                            	   // the flag lets the next tick advance again.
                            	   isInteracted = false;
                               }
                       }catch (InterruptedException e) {
                               return;
                       }catch (Exception e) { }
               }
            }
		});
		scrollThread.start();
		// The timer ends when the view leaves its window, as it does when its screen is destroyed.
		mScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) { }
			public void onViewDetachedFromWindow(View v) {
				scrollThread.interrupt();
			}
		});

	}
	
	
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch event cancels a running snap and its pending frame, so the finger alone
		// controls the position.
		scroller.forceFinished(true);
		mScrollView.removeCallbacks(task);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isInteracted = true;
			int displayWidth = mScrollView.getWidth();
			int contentPaddingLeft = mContentView.getPaddingLeft();
			int contentWidth = mContentView.getWidth() - mContentView.getPaddingRight();
			
			int maxPageStart = contentWidth - displayWidth;
			int scrollX = mScrollView.getScrollX();
			
			int pageStart;
			int currentPage = ((scrollX + displayWidth / 2) - contentPaddingLeft) / displayWidth;
			// This is the view's centre in tenths of a page. At or past half of currentPage, the
			// view snaps right to the next boundary; otherwise it snaps back to the boundary at or
			// before scrollX. With width 400, no padding and scrollX 100, the centre is 300,
			// giving page 0 and 7 tenths, so the target is (500 / 400) * 400 = 400.
			int proximityPercentage = (((scrollX + displayWidth / 2) - contentPaddingLeft) * 10) / displayWidth;
			boolean right = false;
			
			if (proximityPercentage >= (currentPage * 10) + 5 && !(proximityPercentage == 5)){
				pageStart = contentPaddingLeft + (((scrollX + displayWidth) - contentPaddingLeft) / displayWidth) * displayWidth;
				right = true;
			} else {
				pageStart = contentPaddingLeft + ((scrollX - contentPaddingLeft) / displayWidth) * displayWidth;
			}
			
			// Moving right from the last page is not snapped; returning false leaves the event to
			// the scroll view.
			if (((scrollX + displayWidth / 2) - contentPaddingLeft) / displayWidth < maxPageStart / displayWidth || !right){
				if (right || ((scrollX + displayWidth / 2) - contentPaddingLeft) / displayWidth != 0){
					// The target is clamped between the left padding and maxPageStart and reached
					// over 500 ms. Returning true consumes the lift, so the scroll view does not
					// handle it itself.
					scroller.startScroll(scrollX, 0, Math.max(Math.min(maxPageStart, pageStart), contentPaddingLeft) - scrollX, 0, 500);
					mScrollView.post(task);
				} else {
					Log.v("Debug", " right");
					return false;
				}
				
			} else {
				Log.v("Debug", " left");
				return false;
			}
			
			return true;
		} else
			return false;
	}

}
