/*
 * Stand-in for the SwipeListView library (no registry serves it): a ListView whose rows report a
 * tap as onClickFrontView and a horizontal swipe as onOpened, unless the listener's
 * onChangeSwipeMode gives SWIPE_MODE_NONE for that row. The list's own clicks, long clicks and
 * context menus work as in any ListView.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;

	private SwipeListViewListener swipeListViewListener;
	private boolean swipeOpenOnLongPress = true;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, int swipeBackView, int swipeFrontView) {
		// Both view ids are ignored in this stub; the library uses them to find each row's front
		// and back views and slide them.
		super(context);
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	/** Sees every touch before the rows do, as rows that are long-clickable take the touch themselves. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && swipeListViewListener != null
				&& downPosition != INVALID_POSITION) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			boolean longPress = ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout();
			if (Math.abs(dx) > 3 * slop && Math.abs(dx) > Math.abs(dy)) {
				if (swipeListViewListener.onChangeSwipeMode(downPosition) != SWIPE_MODE_NONE) {
					// No row slides here, unlike in the library, and onStartOpen, onMove and
					// onClosed never fire.
					swipeListViewListener.onOpened(downPosition, dx > 0);
				}
			} else if (Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
				if (!longPress) {
					swipeListViewListener.onClickFrontView(downPosition);
				} else if (swipeOpenOnLongPress && swipeListViewListener.onChangeSwipeMode(downPosition) != SWIPE_MODE_NONE) {
					swipeListViewListener.onOpened(downPosition, false);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
