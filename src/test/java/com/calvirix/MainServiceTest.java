/*
 * Robolectric tests of MainService with simulated touches on its overlays: the start notification,
 * the delayed head and preview for an incoming SMS, taps that open and close the window, drags
 * that snap or delete the heads, and the two notification actions. Messages are stored and the
 * service started through the Phone helper, and timed work is run by idling the main looper.
 */
package com.calvirix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The start, incoming messages, the chat heads' gestures and the notification. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle(50);
	}

	/** A tap, apart from the last touch by more than the service's double-tap time (the wall clock). */
	private static void tap(ChatHeadView head) throws InterruptedException {
		// Sleeps 510 ms of real time, because the service measures double taps with the wall clock
		// rather than the looper.
		Thread.sleep(510);
		touch(head, MotionEvent.ACTION_DOWN, 0, 0);
		touch(head, MotionEvent.ACTION_UP, 0, 0);
		idle(1000);
	}

	/** A finger from the head's corner to (x, y) on the screen and off. */
	private static void drag(ChatHeadView head, float x, float y) {
		touch(head, MotionEvent.ACTION_DOWN, 0, 0);
		// Move coordinates are relative to the view, so subtracting the head's position puts the
		// finger at screen point (x, y).
		touch(head, MotionEvent.ACTION_MOVE, x - head.getXPosition(), y - head.getYPosition());
		touch(head, MotionEvent.ACTION_UP, 0, 0);
		// Lets any snap animation finish.
		idle(1000);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction())) last = i;
		return last;
	}

	@Test
	public void startPostsTheNotificationAndOpensSettings() {
		// Set before launch so the notification is built with this action's text.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_icon_action", "OPEN_LAST").commit();
		Notification n = shadowOf(Phone.launch()).getLastForegroundNotification();
		assertEquals("CalviRix", shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.tap_to_last_conversation), shadowOf(n).getContentText());
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void incomingSmsShowsAHeadWithBadgeAndPreview() throws Exception {
		Phone.launch();
		Phone.deliver("+16505550101", "Are we still meeting for lunch at noon?");
		// Heads appear only after a delay: none exist right after delivery, and by 3 s they do.
		assertTrue(Phone.overlays(ChatHeadView.class).isEmpty());
		idle(3000);
		ChatHeadView ann = Phone.overlays(ChatHeadView.class).get(0);
		assertEquals("Ann Baker", ann.getContact().getName());
		// Child 1 is the badge, since ChatHeadView adds it after the photo.
		assertEquals("1", ((TextView) ann.getChildAt(1)).getText().toString());
		PreviewView preview = Phone.overlays(PreviewView.class).get(0);
		assertEquals("Ann Baker: ", text(preview, R.id.view_preview_tv_sender));
		// The preview keeps 27 characters and appends "...".
		assertEquals("Are we still meeting for lu...", text(preview, R.id.view_preview_tv_text));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());

		// the user moves the heads aside; a second sender joins them, badged
		drag(ann, 10, 100);
		// A number without its country code still matches the stored contact.
		Phone.deliver("6505550102", "Hi");
		idle(4000);
		List<ChatHeadView> heads = Phone.overlays(ChatHeadView.class);
		assertEquals(2, heads.size());
		assertEquals("Bob Carter", heads.get(1).getContact().getName());
		// A new head joins the dragged one at the same x.
		assertEquals(ann.getXPosition(), heads.get(1).getXPosition());
		assertEquals(View.VISIBLE, heads.get(1).getChildAt(1).getVisibility());

		// while Ann's conversation is open, her next message refreshes it
		tap(ann);
		Phone.deliver("+16505550101", "Here?");
		idle(4000);
		// A message to the open conversation makes the service broadcast UPDATE with the formatted
		// number.
		assertEquals("+1 650-555-0101", lastBroadcast(Config.ACTION_DETAIL_UPDATE).getStringExtra("number"));
	}

	@Test
	public void headsOpenTheConversationFollowSnapAndAreDeleted() throws Exception {
		Phone.launch();
		Phone.deliver("+16505550101", "One");
		idle(3000);
		ChatHeadView ann = Phone.overlays(ChatHeadView.class).get(0);
		tap(ann);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatHeadDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("+1 650-555-0101", detail.getStringExtra("number"));
		// 35 is half of the 70 dp head at a density of 1.
		assertEquals(ann.getXPosition() + 35, detail.getIntExtra("arrowPosition", 0));
		// Opening the window adds the all-conversations head.
		assertEquals(2, Phone.overlays(ChatHeadView.class).size());
		tap(ann);
		assertNotNull(lastBroadcast(Config.ACTION_DETAIL_CLOSE));
		// A second tap closes the window and removes that head.
		assertEquals(1, Phone.overlays(ChatHeadView.class).size());

		Phone.deliver("6505550102", "Two");
		idle(3000);
		drag(ann, 10, 100);
		Phone.deliver("+16505550101", "Three");
		idle(3000);
		List<ChatHeadView> heads = Phone.overlays(ChatHeadView.class);
		assertEquals(2, heads.size());
		// released on the left: both heads snap to the left edge
		drag(heads.get(0), 100, 150);
		assertEquals(0, heads.get(0).getXPosition());
		assertEquals(0, heads.get(1).getXPosition());
		assertEquals(heads.get(0).getYPosition(), heads.get(1).getYPosition());

		// dragged to the bottom: the delete area shows, and the heads go
		ChatHeadView head = heads.get(0);
		touch(head, MotionEvent.ACTION_DOWN, 0, 0);
		touch(head, MotionEvent.ACTION_MOVE, 0, 400);
		// A finger 400 px below the start shows the delete area as a LinearLayout overlay.
		// Releasing there removes both the area and every head.
		assertEquals(1, Phone.overlays(LinearLayout.class).size());
		touch(head, MotionEvent.ACTION_UP, 0, 400);
		assertTrue(Phone.overlays(LinearLayout.class).isEmpty());
		assertTrue(Phone.overlays(ChatHeadView.class).isEmpty());
	}

	@Test
	public void tapOpensTheConversationWhenAHeadIsDropped() throws Exception {
		Phone.launch();
		Phone.deliver("+16505550101", "One");
		idle(3000);
		drag(Phone.overlays(ChatHeadView.class).get(0), 10, 100);
		Phone.deliver("6505550102", "Two");
		Phone.deliver("6505550103", "Three");
		Phone.deliver("+16505550199", "Four");
		idle(4000);
		List<ChatHeadView> heads = Phone.overlays(ChatHeadView.class);
		assertEquals(4, heads.size());
		// Clears the queue so the next started activity is the one caused by this tap.
		shadowOf(app).clearNextStartedActivities();
		tap(heads.get(3));
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatHeadDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(heads.get(3).getContact().getNumber(), detail.getStringExtra("number"));
	}

	@Test
	public void notificationTapStartsNewOrOpensTheLastConversation() throws Exception {
		Notification n = shadowOf(Phone.launch()).getLastForegroundNotification();
		// Discards the settings screen that the launch opened.
		shadowOf(app).getNextStartedActivity();
		n.contentIntent.send();
		idle(100);
		// With the default action, the notification opens NewMessageActivity.
		assertEquals(NewMessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Stored one minute earlier, so OPEN_LAST picks the other sender as the newest.
		Phone.deliver("6505550103", "Old", System.currentTimeMillis() - 60000);
		Phone.deliver("6505550102", "New");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_icon_action", "OPEN_LAST").commit();
		n.contentIntent.send();
		idle(1000);
		assertEquals("Bob Carter", Phone.overlays(ChatHeadView.class).get(0).getContact().getName());
		// The extra carries the stored number with its country code, although the message was
		// delivered without it.
		assertEquals("+16505550102", shadowOf(app).getNextStartedActivity().getStringExtra("number"));
	}
}
