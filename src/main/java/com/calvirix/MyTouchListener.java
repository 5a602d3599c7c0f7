/*
 * Turns raw touch events on a view into swipe-left, swipe-right, tap and long-press callbacks.
 * onTouch hands each event to a GestureDetector, and the inner gesture listener classifies the
 * events and calls MySwipeListener. Every callback is skipped when the listener is null.
 */
package com.calvirix;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyTouchListener implements View.OnTouchListener {
	
	public interface MySwipeListener {
		void onSwipeRight();
		void onSwipeLeft();
		void onClick();
		void onLongPress();
	}
	
	
	private GestureDetector gestureDetector;
	private MySwipeListener swipeListener;

	public MyTouchListener(Context context, MySwipeListener swipeListener) {
		this.swipeListener = swipeListener;
		gestureDetector = new GestureDetector(context, new MyGestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Pixel limits: more than 250 vertical travel rejects a fling, and a swipe needs over 100
		 * horizontal travel and over 100 px/s horizontal speed.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Any exception from the checks is swallowed, and the method always returns false
			// whichever branch runs.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (swipeListener != null) {
						swipeListener.onSwipeLeft();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (swipeListener != null) {
						swipeListener.onSwipeRight();
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (swipeListener != null) {
				swipeListener.onClick();
			}
			// Reports the tap first, then returns the superclass result.
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Needed for single tap to be detected
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// Runs after the superclass handling; a long press gives no tap callback.
			if (swipeListener != null) {
				swipeListener.onLongPress();
			}
		}
	}
}
