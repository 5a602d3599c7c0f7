/*
 * Shows either one conversation or the newest message of every thread, in a window that the
 * chat-head service opens with a "number" and an "arrowPosition" extra. show() reads an intent,
 * sets the mode fields and calls load(). load() queries Sms asynchronously and fills smsList, and
 * MyListView then pulls its rows through the delegate methods at the end of the class. A receiver,
 * registered in onCreate and removed in onDestroy, lets the service close the window, switch it to
 * another number, or refresh it after a send result. The window broadcasts OPENED on every resume
 * and CLOSED when the user leaves it.
 */
package com.calvirix;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The conversation window under the chat heads: the messages with one number, or the newest
 * message of every conversation when the number is "".
 */
public class ChatHeadDetailActivity extends FragmentActivity implements MyListView.MyListViewDelegate {

	/**
	 * Set only by show(). The empty string selects the all-conversations mode, and load() compares
	 * results against it to drop stale ones.
	 */
	private String number;
	private boolean allSms;
	private Contact contact;
	private Contact owner;
	/**
	 * Kept in display order: oldest first for a conversation and newest first for the all list.
	 * load() therefore puts older pages at opposite ends in the two modes.
	 */
	private List<Sms> smsList = new ArrayList<Sms>();
	/**
	 * True from the start of load() until a matching result arrives. needsMoreData relies on it to
	 * avoid starting overlapping page loads.
	 */
	private boolean loading = false;
	/**
	 * Set only when the service itself asks the window to close, so that onPause does not answer
	 * with a CLOSED broadcast.
	 */
	private boolean closedByService = false;
	private View arrow;
	private MyListView listView;
	private EditText etMessage;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Config.ACTION_DETAIL_CLOSE.equals(intent.getAction())) {
				closedByService = true;
				finish();
			} else if (Config.ACTION_DETAIL_UPDATE.equals(intent.getAction())) {
				// The same activity instance is reused for another number or mode instead of a new
				// one being started.
				show(intent);
			} else if (PhoneNumberUtils.compare(number, intent.getStringExtra("number"))) {
				// SMS_SENTUPDATE: the send result of a message in this conversation
				load(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_head_detail);

		arrow = findViewById(R.id.activity_chat_head_detail_arrow);
		etMessage = (EditText)findViewById(R.id.activity_chat_head_detail_et_message);
		listView = (MyListView)findViewById(R.id.activity_chat_head_detail_listview);
		listView.setDelegate(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of the all-conversations list can be deleted.
				if (!(view instanceof SmsView)) {
					return false;
				}
				confirmDelete(((SmsView)view).getSms().getNumber());
				return true;
			}
		});

		findViewById(R.id.activity_chat_head_detail_btn_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Sms sms = new Sms();
				sms.setText(etMessage.getText().toString());
				sms.setNumber(contact.getNumber());
				sms.setContact(contact);
				sms.setTime(new Date());
				sms.setIncoming(false);
				// saveAndSend refuses an empty text and a malformed number.
				if (sms.saveAndSend(ChatHeadDetailActivity.this)) {
					etMessage.setText("");
					load(false);
				}
			}
		});

		// Sent-message rows are labelled with this contact in getItemView.
		owner = Contact.getOwner(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Config.ACTION_DETAIL_CLOSE);
		filter.addAction(Config.ACTION_DETAIL_UPDATE);
		filter.addAction(Config.ACTION_SMS_SENTUPDATE);
		// The receiver stays registered until onDestroy, so the service can still reach the window
		// while it is paused.
		registerReceiver(broadcastReceiver, filter);

		// Only the first display comes from the launching intent; later switches arrive as
		// ACTION_DETAIL_UPDATE.
		show(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume so the service knows which number is on screen, or the empty string
		// for the all list.
		Intent intent = new Intent(Config.ACTION_DETAIL_OPENED);
		intent.putExtra("number", number);
		sendBroadcast(intent);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Any move away from the window, such as home or another app, finishes it instead of
		// leaving it behind the heads.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The user left (back, home); the service is told so that the heads return to their place.
		if (isFinishing() && !closedByService) {
			sendBroadcast(new Intent(Config.ACTION_DETAIL_CLOSED));
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Shows the number and arrow position given in the intent's extras.
	 */
	private void show(Intent intent) {
		// The intent must carry a "number" extra, because the next line calls equals on it.
		number = intent.getStringExtra("number");
		allSms = number.equals("");
		contact = allSms ? null : Contact.createByNumber(this, number);

		// The arrow's middle points at the tapped chat head.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)arrow.getLayoutParams();
		// The margin is the extra minus half the arrow's width. For example, an arrowPosition of
		// 135 with a 30 px arrow gives a left margin of 120, so the arrow's middle sits at 135.
		lp.leftMargin = intent.getIntExtra("arrowPosition", 0) - lp.width / 2;
		arrow.setLayoutParams(lp);

		findViewById(R.id.activity_chat_head_detail_send_layout).setVisibility(allSms ? View.GONE : View.VISIBLE);
		// In a conversation the older-messages cell sits on top and the list stacks from the
		// bottom, so the newest messages show first. In the all list the cell is at the bottom.
		listView.setMoreDataCellPosition(allSms ? MyListView.MoreDataCellPosition.BOTTOM : MyListView.MoreDataCellPosition.TOP);
		listView.setStackFromBottom(!allSms);
		load(false);
	}

	/**
	 * Loads the newest messages, or with more the ones older than the oldest shown.
	 */
	private void load(final boolean more) {
		// Captured so that a result can be matched to the number that was shown when this load
		// started.
		final String loadNumber = number;
		// With no upper bound, the query returns the newest page.
		Date maxDate = new Date(Long.MAX_VALUE);
		if (more) {
			// The conversation is oldest first, the all-conversations list newest first.
			maxDate = smsList.get(allSms ? smsList.size() - 1 : 0).getTime();
		}
		Sms.LoadListener listener = new Sms.LoadListener() {

			@Override
			public void onLoadFinished(List<Sms> lstSms, boolean hasMore) {
				// A load for a number no longer shown is dropped.
				if (!loadNumber.equals(number)) {
					return;
				}
				if (!more) {
					smsList.clear();
				}
				// Older conversation messages are inserted at index 0, while older threads are
				// appended at the end. For example, a shown list m5..m24 plus a page m0..m4
				// becomes m0..m24.
				smsList.addAll(allSms ? smsList.size() : 0, lstSms);
				loading = false;
				listView.setMoreData(hasMore);
				listView.refresh(new Date());
			}
		};

		loading = true;
		if (allSms) {
			Sms.getAllSms(this, maxDate, listener);
		} else {
			// Opening or reloading a conversation marks its messages as read before the query
			// runs.
			Sms.updateAllAsReadByContact(this, contact);
			Sms.getSmsByContact(this, contact, maxDate, listener);
		}
	}

	private void confirmDelete(final String deleteNumber) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.delete_conversation)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Sms.deleteConversation(ChatHeadDetailActivity.this, deleteNumber);
					// Reloads only the first page, so any older pages loaded earlier are dropped.
					load(false);
				}
			})
			.show();
	}

	@Override
	public int getSectionCount() {
		// Sections are not used; the methods below ignore the section argument and serve smsList
		// as one flat list.
		return 0;
	}

	@Override
	public int getItemCountInSection(int section) {
		return smsList.size();
	}

	@Override
	public String getSectionTitle(int section) {
		return null;
	}

	@Override
	public View getSectionView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getItemView(int section, int itemIndex, View convertView, ViewGroup parent) {
		Sms sms = smsList.get(itemIndex);
		if (allSms) {
			// A convertView is reused only when it has the class this row needs; otherwise a new
			// view is built.
			SmsView smsView = (convertView instanceof SmsView) ? (SmsView)convertView : new SmsView(this);
			smsView.setSms(sms);
			return smsView;
		}

		ConversationMessageView messageView;
		if (sms.isIncoming()) {
			messageView = (convertView instanceof ConversationMessageReceivedView) ? (ConversationMessageView)convertView : new ConversationMessageReceivedView(this);
		} else {
			messageView = (convertView instanceof ConversationMessageSentView) ? (ConversationMessageView)convertView : new ConversationMessageSentView(this);
			// The owner is set only on sent rows.
			messageView.setOwner(owner);
		}
		messageView.setSms(sms);
		return messageView;
	}

	@Override
	public void onItemClick(int section, int itemIndex, View view) {
		if (allSms) {
			// In the all list, a tap passes the thread's number to the service. Conversation rows
			// ignore taps.
			MainService.openConversationForNumber(this, smsList.get(itemIndex).getNumber());
		}
	}

	@Override
	public void needsMoreData() {
		// The "more" cell asks again each time it is drawn; one load at a time.
		if (!loading) {
			load(true);
		}
	}

}
