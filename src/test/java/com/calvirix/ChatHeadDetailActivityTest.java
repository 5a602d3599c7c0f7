/*
 * Robolectric tests that drive the conversation window through MainService, the way a user would.
 * Messages are stored through the Phone helper, the service is asked to open a number, and the
 * activity is then built from the intent the service started. Loads finish on another thread and
 * post back to the main looper, so checks poll with waitFor while idling that looper. The tests
 * cover paging in both modes, sends with their per-part results, deletion, and the broadcasts for
 * opening and closing.
 */
package com.calvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.calvirix.stubs.Radio;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The conversation window as the chat heads of MainService open it. */
@RunWith(RobolectricTestRunner.class)
public class ChatHeadDetailActivityTest {
	/**
	 * The main conversation's number. Checks compare it with PhoneNumberUtils, so its formatted
	 * forms also match.
	 */
	private static final String ANN = "+16505550101";
	private final Context context = RuntimeEnvironment.getApplication();
	private MainService service;
	private ActivityController<ChatHeadDetailActivity> controller;
	private ListView list;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	/** Opens a conversation as NewMessageActivity does: the service shows the head, then the window under it. */
	private ChatHeadDetailActivity open(String number) {
		// One service per test, reused when open() is called again.
		if (service == null) service = Robolectric.setupService(MainService.class);
		MainService.openConversationForNumber(context, number);
		// Lets the service's posted work run, including the start of the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// setup() runs create, start and resume, so onResume's OPENED broadcast has already been
		// sent.
		controller = Robolectric.buildActivity(ChatHeadDetailActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		list = (ListView) controller.get().findViewById(R.id.activity_chat_head_detail_listview);
		return controller.get();
	}

	/** The head of the number, or the all-conversations head for null. */
	private static ChatHeadView head(String number) {
		// A null argument selects the head without a contact. Numbers are matched with
		// PhoneNumberUtils.compare, which tolerates formatting.
		for (ChatHeadView h : Phone.overlays(ChatHeadView.class))
			if (number == null ? h.getContact() == null : h.getContact() != null && PhoneNumberUtils.compare(number, h.getContact().getNumber()))
				return h;
		return null;
	}

	/** Loaders query on a background thread and post their result to the main looper. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Allows up to 300 rounds of a 10 ms sleep plus 20 ms of looper time, then asserts, so a
		// timeout fails the test.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent sent(String action) {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction())) last = i;
		return last;
	}

	private View row(int fromEnd) {
		// Counts from the bottom of the visible children, so row(0) is the lowest visible row.
		return list.getChildAt(list.getChildCount() - 1 - fromEnd);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationShowsMessagesUnderTheHeadMarksThemReadAndLoadsOlder() throws InterruptedException {
		// Stores 25 received messages one minute apart from a fixed base time, then a sent reply
		// one minute after the last, for 26 in all.
		for (int i = 0; i < 25; i++) Phone.deliver(ANN, "m" + i, 1000000000000L + i * 60000);
		Sms sent = new Sms();
		sent.setContact(Contact.createByNumber(context, ANN));
		sent.setText("Sure");
		sent.setTime(new Date(1000000000000L + 25 * 60000));
		sent.save(context);

		ChatHeadDetailActivity activity = open(ANN);
		// The counts show a first page of 20 messages plus the "more" cell. After the older page
		// loads, 26 is every message with no cell left.
		waitFor(() -> list.getCount() == 21 && row(0) instanceof ConversationMessageSentView);
		assertEquals("Sure", text(row(0), R.id.view_conversation_message_tv_message));
		assertEquals("Pat Owner", text(row(0), R.id.view_conversation_message_tv_name));
		assertTrue(row(1) instanceof ConversationMessageReceivedView);
		assertEquals("m24", text(row(1), R.id.view_conversation_message_tv_message));
		assertEquals("Ann Baker", text(row(1), R.id.view_conversation_message_tv_name));
		// Opening the conversation marked all of its messages as read.
		assertEquals(0, Sms.getUnreadSmsCountByContact(context, new Contact(0, "", ANN)));
		View arrow = activity.findViewById(R.id.activity_chat_head_detail_arrow);
		// The head is 70 dp wide, so adding 35 dp gives its middle, and the arrow's middle lands
		// there.
		assertEquals(head(ANN).getXPosition() + MyUtils.dpToPx(context, 35), arrow.getLeft() + arrow.getWidth() / 2);

		// the "more" cell at the top loads the older ones
		list.setSelection(0);
		waitFor(() -> list.getCount() == 26 && list.getFirstVisiblePosition() == 0 && list.getChildAt(0) instanceof ConversationMessageView);
		assertEquals("m0", text(list.getChildAt(0), R.id.view_conversation_message_tv_message));
	}

	@Test
	public void sendShowsSendingThenTheRadiosResult() throws InterruptedException {
		ChatHeadDetailActivity activity = open("+16505550102");
		TextView field = (TextView) activity.findViewById(R.id.activity_chat_head_detail_et_message);
		View send = activity.findViewById(R.id.activity_chat_head_detail_btn_send);
		field.setText("  ");
		send.performClick();
		// Whitespace-only text is not sent, and the field keeps it.
		assertEquals("  ", field.getText().toString());

		field.setText("Hi");
		send.performClick();
		assertEquals("", field.getText().toString());
		waitFor(() -> list.getChildCount() == 1);
		// Until the radio reports a result, the time shows the sending label.
		assertEquals(context.getString(R.string.sending) + "...", text(row(0), R.id.view_conversation_message_tv_time));
		Phone.reportSent(Activity.RESULT_OK);
		waitFor(() -> !text(row(0), R.id.view_conversation_message_tv_time).startsWith(context.getString(R.string.sending)));
		// A successful send ends with a gray time, and a failure with a toast and a red time.
		assertEquals(Color.GRAY, ((TextView) row(0).findViewById(R.id.view_conversation_message_tv_time)).getCurrentTextColor());

		field.setText("Again");
		send.performClick();
		Phone.reportSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(context.getString(R.string.sms_send_error), ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getChildCount() == 2 && ((ConversationMessageView) row(0)).getSms().getError() == SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(Color.RED, ((TextView) row(0).findViewById(R.id.view_conversation_message_tv_time)).getCurrentTextColor());
	}

	@Test
	public void eachSendAndEachPartGetsItsOwnResult() throws InterruptedException {
		ChatHeadDetailActivity activity = open("+16505550102");
		TextView field = (TextView) activity.findViewById(R.id.activity_chat_head_detail_et_message);
		field.setText("Hi");
		activity.findViewById(R.id.activity_chat_head_detail_btn_send).performClick();
		List<PendingIntent> first = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
		// 200 characters are more than one SMS can hold, so the text is sent in two parts, each
		// with its own sent intent.
		field.setText(new String(new char[200]).replace('\0', 'x'));
		activity.findViewById(R.id.activity_chat_head_detail_btn_send).performClick();
		List<PendingIntent> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
		assertEquals(2, parts.size());

		// the long text's first part is sent, its second fails, then the first text is sent
		Radio.reportSent(context, parts.subList(0, 1), Activity.RESULT_OK);
		Radio.reportSent(context, parts.subList(1, 2), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		Radio.reportSent(context, first, Activity.RESULT_OK);
		waitFor(() -> list.getChildCount() == 2 && ((ConversationMessageView) row(0)).getSms().getError() == SmsManager.RESULT_ERROR_GENERIC_FAILURE
				&& !((ConversationMessageView) row(0)).getSms().isSending() && !((ConversationMessageView) row(1)).getSms().isSending());
		// row(1) is the first text, one row above the newer long one.
		assertEquals(0, ((ConversationMessageView) row(1)).getSms().getError());
	}

	@Test
	public void allConversationsHeadListsThreadsLoadsOlderAndOpensOne() throws InterruptedException {
		// Stores 21 threads from other senders one minute apart, then the main number's newest
		// message, for 22 threads in all.
		for (int i = 0; i < 21; i++) Phone.deliver("+1650555" + (2000 + i), "t" + i, 1000000000000L + i * 60000);
		Phone.deliver(ANN, "newest", 1000000000000L + 30 * 60000);
		open(ANN);
		// Tapping the all-conversations head switches the open window into the all list.
		head(null).performClick();
		// The first page holds 20 threads plus the "more" cell at the bottom.
		waitFor(() -> list.getCount() == 21 && list.getChildAt(0) instanceof SmsView);
		assertEquals("Ann Baker", text(list.getChildAt(0), R.id.view_sms_tv_sender));
		assertEquals("newest", text(list.getChildAt(0), R.id.view_sms_tv_text));

		// the "more" cell at the bottom loads the older threads
		list.setSelection(20);
		waitFor(() -> list.getCount() == 22);
		list.setSelection(21);
		waitFor(() -> list.getLastVisiblePosition() == 21);
		assertEquals("t0", text(row(0), R.id.view_sms_tv_text));

		// The tap goes through the service, which switches the window to that thread's single
		// received message.
		list.performItemClick(row(0), 21, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> list.getCount() == 1 && row(0) instanceof ConversationMessageReceivedView);
		assertEquals("t0", text(row(0), R.id.view_conversation_message_tv_message));
	}

	@Test
	public void longPressOnAConversationDeletesItAfterConfirmation() throws InterruptedException {
		Phone.deliver("+16505550103", "old", 1000000000000L);
		Phone.deliver(ANN, "new", 1000000060000L);
		open(ANN);
		head(null).performClick();
		waitFor(() -> list.getChildCount() == 2);
		// Calls the listener directly on the bottom row, which is the older thread at position 1.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 1, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("new", text(row(0), R.id.view_sms_tv_text));
	}

	@Test
	public void windowTellsTheServiceWhenShownAndLeftAndClosesWhenTheServiceSays() {
		open(ANN);
		// The number comes back in its formatted form.
		assertEquals("+1 650-555-0101", sent(Config.ACTION_DETAIL_OPENED).getStringExtra("number"));

		// a tap on the open head: the service closes the window, which does not answer CLOSED
		ChatHeadView head = head(ANN);
		// A down and an up on the open head make the service close the window. Because
		// closedByService is set, no CLOSED broadcast follows.
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		head.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals(null, sent(Config.ACTION_DETAIL_CLOSED));

		// the user goes back: the service puts the heads back and drops the all-conversations head
		open(ANN);
		assertTrue(head(null) != null);
		// Back finishes the window without a request from the service, so onPause sends CLOSED.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent(Config.ACTION_DETAIL_CLOSED) != null);
		// On CLOSED the service removes the all-conversations head.
		assertEquals(null, head(null));
	}
}
