/*
 * Feeds MyTouchListener hand-made MotionEvents and records which MySwipeListener method each
 * gesture reaches. Robolectric's paused main looper holds the clock, so idling it advances
 * SystemClock and sets the time between events.
 */
package com.calvirix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTouchListenerTest {
	private final StringBuilder calls = new StringBuilder();
	private final View view = new View(RuntimeEnvironment.getApplication());
	private final MyTouchListener listener = new MyTouchListener(view.getContext(), new MyTouchListener.MySwipeListener() {
		public void onSwipeRight() { calls.append("right "); }
		public void onSwipeLeft() { calls.append("left "); }
		public void onClick() { calls.append("click "); }
		public void onLongPress() { calls.append("long "); }
	});

	private void touch(long down, int action, float x, float y) {
		// Calls onTouch directly, with the shared down time and the current uptime as event time.
		listener.onTouch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void gesture(float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		// A move at the halfway point after 20 ms, then the lift at the end point 20 ms later.
		for (int i = 1; i <= 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			touch(down, i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 2, y1 + (y2 - y1) * i / 2);
		}
	}

	@Test
	public void gesturesReachTheirListenerMethod() {
		gesture(400, 500, 100, 500);
		gesture(100, 500, 400, 500);
		// A 300-by-300 diagonal records nothing, and a still, quick touch is a click.
		gesture(400, 100, 100, 400);
		gesture(200, 200, 200, 200);
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, 200, 200);
		// Held a full second without moving, the touch is a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(down, MotionEvent.ACTION_UP, 200, 200);
		assertEquals("left right click long ", calls.toString());
	}
}
