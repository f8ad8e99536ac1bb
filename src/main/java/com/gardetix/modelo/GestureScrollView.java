/*
 * Scroll view that watches touches for flings and turns long, fast horizontal swipes into
 * swipe-left or swipe-right events on the MessageBus. Every event goes to a GestureDetector before
 * normal scrolling handles it, so ordinary scrolling keeps working. The owning
 * VisualizadorActivity and the ad size must be supplied through the setters. The fling handler
 * reads panel visibility from that activity so it can ignore flings that start near the bottom.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.cifras.AppEvent;
import app.util.AppUtils;
import com.gardetix.VisualizadorActivity;

public class GestureScrollView extends ScrollView {
	private GestureDetector gestureDetector;
	private int adViewSize;
	
	public GestureScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new SwipeGestureListener());
		adViewSize = 0;
	}

	@Override 
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// The detector also sees events during interception, so flings that start over child views
		// are still detected.
		gestureDetector.onTouchEvent(e);
		return super.onInterceptTouchEvent(e);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent e) {
		gestureDetector.onTouchEvent(e);
		return super.onTouchEvent(e);
	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override 
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int bottomVisibility = 0;
			int collapseButtonVisibility = 0;
			int layoutHeight = 0;
			int scrollIntercept = 0;
			
			try {
				// Flings that start over the ad or the visible bottom panels are ignored
				scrollIntercept = adViewSize + 0;
				bottomVisibility = visualizadorActivity.getBottomLayout().isShown() ? AppUtils.dpToPixels(150)-50 : 0;
				collapseButtonVisibility = visualizadorActivity.getCollapseButton().isShown() ? 50 : 0;
				layoutHeight = visualizadorActivity.getChordContainer().isShown() ? 
						visualizadorActivity.getChordContainer().getLayoutParams().height : 0;
				// Example: height 1000, ad size 100, bottom panel hidden, collapse button shown
				// (50) and chord container 200 tall give 1000-(100+0+50+200)=650, so a fling
				// starting at y 700 is ignored.
				int scrollHeight = GestureScrollView.this.getHeight()-(scrollIntercept+bottomVisibility+collapseButtonVisibility+layoutHeight);
				
				if (scrollHeight < e1.getY()) {
					return false;
				}
				
				if (e2 == null) return false;
                
                float xDisplacement = e2.getX() - e1.getX(); 
                float yDisplacement = e2.getY() - e1.getY(); 
                
                if (Math.abs(xDisplacement) > Math.abs(yDisplacement)) {
                	// Example: a swipe moving 200 px right and 40 px down at velocityX 300 passes
                	// both thresholds and posts onSwipeRight.
                	if (Math.abs(xDisplacement) > 150 && Math.abs(velocityX) > 100) {
                		if (xDisplacement > 0)  {
                			GestureScrollView.this.smoothScrollBy(0, 0);
        					MessageBus.getInstance().notifyEvent(AppEvent.onSwipeRight);
        				}
        				else {
        					GestureScrollView.this.smoothScrollBy(0, 0);
        					MessageBus.getInstance().notifyEvent(AppEvent.onSwipeLeft);
        				}
                		return true;
                	}
                }
                else {
                	if (Math.abs(yDisplacement) > 150 && Math.abs(velocityY) > 100) { 
                		// Long vertical flings are consumed here without posting any event.
                		if (yDisplacement > 0) GestureScrollView.this.smoothScrollBy(0, 0);
                		else GestureScrollView.this.smoothScrollBy(0, 0);
                		return true;
                	}
                }
				
			}
			catch (Exception ex) {
				// Any exception, such as a missing activity reference, leaves the fling unhandled.
				ex.printStackTrace();
			}
			
			return false;
		}
		
	}

	public void setTamanhoAdView(int tamanho) {
		this.adViewSize = tamanho;
	}

	public void setVisualizadorActivity(VisualizadorActivity visualizadorActivity) {
		this.visualizadorActivity = visualizadorActivity;
	}
	
	private VisualizadorActivity visualizadorActivity;
}
