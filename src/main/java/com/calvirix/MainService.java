/*
 * Runs as a foreground service that draws floating chat-head overlays for incoming SMS and keeps
 * them in step with a separate conversation detail screen. Broadcasts come through one receiver: a
 * received SMS is rebuilt from its PDUs, its contact is resolved, and three seconds later
 * handleReceivedSms decides whether to show a preview, update a badge or switch the open detail.
 * Touch listeners on each head turn taps, drags and drops into clicks, moves and deletes. All
 * methods share the head map, the preview, the detail flags, the all-messages head and the last
 * snapped position. onCreate must run first because it registers the receiver and creates the map.
 */
package com.calvirix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainService extends Service {

	/**
	 * Id passed to startForeground, so the notification stays while the service runs.
	 */
	public static final int NOTIFICATION_ID = 1000;
	/**
	 * Height of the bottom delete strip, in dp.
	 */
	private static final int DELETE_VIEW_HEIGHT = 100;
	/**
	 * Top offset of the head row, in dp; it is also reused to derive other offsets, such as 70 dp
	 * from the right edge for a collapsed head and 110 dp for the preview.
	 */
	private static final int CHATHEAD_VIEW_DEFAULT_TOP = 30;

	private WindowManager windowManager;
	private PhoneNumberMap<ChatHeadView> chatHeads;
	/**
	 * True while follower heads have delayed moves queued behind a dragged head; arranging or
	 * snapping sets it false, which cancels the pending moves.
	 */
	private boolean chatHeadsMovingDelayed = false;
	private PreviewView preview = null;
	private Contact detailContact = null;
	/**
	 * Set true only when the arrange animation in showDetail ends, not when showDetail is called.
	 */
	private boolean detailDisplayed = false;
	private LinearLayout deleteView = null;
	private ChatHeadView allSmsHead = null;
	/**
	 * Where the stack was last snapped to a border; doHideDetail returns heads there, and
	 * removeAllChatHeads forgets it.
	 */
	private Point lastUserDefinedPosition = null;
	private Object notification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The text depends on the chosen setting, and the tap sends ACTION_NOTIFICATION_ICON, which
	 * this service's own receiver handles. FLAG_CANCEL_CURRENT replaces any earlier pending intent
	 * with request code 0.
	 */
	public static Notification createNotification(Context context, String newSetting) {
		String contentText = context.getString(R.string.tap_to_new_conversation);
		if (newSetting.equals(Config.SETTING_OPEN_LAST_CONVERSATION)) {
			contentText = context.getString(R.string.tap_to_last_conversation);
		}
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher_small)
		        .setContentTitle("CalviRix")
		        .setContentText(contentText)
		        .setWhen(0);
		
		Intent intent = new Intent(Config.ACTION_NOTIFICATION_ICON);
		PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0,
	            intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		return mBuilder.build();
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // The notification is built from the current setting at start.
        startForeground(NOTIFICATION_ID, createNotification(this, Config.getNotificationIconAction(this)));

        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction(Config.ACTION_SMS_RECEIVED);
        // Only senders holding BROADCAST_SMS can deliver to this registration; the second
        // registration below has no permission filter.
        registerReceiver(broadcastReceiver, smsFilter, android.Manifest.permission.BROADCAST_SMS, null);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.ACTION_SMS_OPENED);
        filter.addAction(Config.ACTION_DETAIL_CLOSED);
        filter.addAction(Config.ACTION_DETAIL_OPENED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Config.ACTION_NOTIFICATION_ICON);
        registerReceiver(broadcastReceiver, filter);
        
        this.chatHeads = new PhoneNumberMap<ChatHeadView>();
    }

	@Override
	public void onDestroy() {
		// Both registrations used the same receiver object, so one unregister removes both.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (Config.ACTION_SMS_RECEIVED.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if(bundle != null){
		            Object[] smsExtra = (Object[]) bundle.get( "pdus" );
		            // The first PDU gives the sender and the timestamp, and the loop below appends
		            // the bodies of the rest.
		            if (smsExtra.length > 0) {
			            SmsMessage sms = SmsMessage.createFromPdu((byte[])smsExtra[0]);
			            final Sms mySms = new Sms();
						mySms.setText(sms.getMessageBody());
						// The parts of a long message come together, one PDU each.
						for (int i = 1; i < smsExtra.length; i++) mySms.setText(mySms.getText() + SmsMessage.createFromPdu((byte[])smsExtra[i]).getMessageBody());
						mySms.setNumber(sms.getOriginatingAddress());
						mySms.setIncoming(true);
						mySms.setUnread(true);
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(sms.getTimestampMillis());
						mySms.setTime(calendar.getTime());
						// The contact is resolved now, before the delay, so handleReceivedSms can
						// read it directly.
						mySms.loadContact(MainService.this);
						
						// A Handler made here without a looper uses the main thread's looper, so
						// handleReceivedSms runs on the UI thread three seconds later.
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								handleReceivedSms(mySms);
							}
						}, 3000);
		            }
				}

			} else if (Config.ACTION_SMS_OPENED.equals(intent.getAction())) {
				// Creates or reuses the head for the number, then opens the detail with the
				// activity started or updated.
				Contact contact = Contact.createByNumber(MainService.this, intent.getStringExtra("number"));
				ChatHeadView chatHead = showHead(contact);
				hidePreview();
				showDetail(chatHead);
				
			} else if (Config.ACTION_DETAIL_CLOSED.equals(intent.getAction())) {
				doHideDetail();
				
			} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
				// A configuration change resets the detail state and restacks the heads without
				// telling the detail screen to close.
				doHideDetail();
				
			} else if (Config.ACTION_DETAIL_OPENED.equals(intent.getAction())) {
				Contact contact = Contact.createByNumber(MainService.this, intent.getStringExtra("number"));
				if (contact == null) {
					// when there is not such conversation (the user has deleted it)
					doHideDetail();
					
					Intent mainActivityIntent = new Intent(MainService.this, MainActivity.class);
					startActivity(mainActivityIntent);
				} else if (!detailDisplayed) {
					ChatHeadView chatHead = showHead(contact);
					hidePreview();
					// false records the detail state and arranges the heads without starting the
					// activity or sending an update.
					showDetail(chatHead, false);
				}

			} else if (Config.ACTION_NOTIFICATION_ICON.equals(intent.getAction())) {
				// user clicked on the small icon in the notification bar - open a conversation
				if (Config.getNotificationIconAction(MainService.this).equals(Config.SETTING_OPEN_LAST_CONVERSATION)) {
					Contact contact = Contact.getLastConversationContact(MainService.this);
					if (contact != null) {
						openConversationForNumber(MainService.this, contact.getNumber());
					}
				} else {
					Intent notifIntent = new Intent(MainService.this, NewMessageActivity.class);
					notifIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(notifIntent);
				}
				
			}
		}

	};
	
	/**
	 * Three cases. If the detail is open, a message from its contact refreshes it; another contact
	 * with a head only gets a new badge, and one without a head gets a new head that becomes the
	 * detail. If the heads are collapsed and no preview shows, the head joins the stack. Otherwise
	 * the screen is reset to a single head with a preview, a sound and a long vibration.
	 */
	private void handleReceivedSms(Sms mySms) {
		if (this.detailDisplayed) {
			ChatHeadView chatHead = this.chatHeads.get(mySms.getContact().getNumber());
			if (mySms.getContact().equals(this.detailContact)) {
				showDetail(chatHead);
			} else {
				if (chatHead != null)
					chatHead.updateBadge(Sms.getUnreadSmsCountByContact(this, mySms.getContact()));
				else
					showDetail(showHead(mySms.getContact()));
			}
			vibrate(false);
		} else if (this.preview == null && this.chatHeads.size() != 0) {
			if (this.chatHeads.size() > 0) {
				ChatHeadView chatHead = this.chatHeads.get(mySms.getContact().getNumber());
				// A sender's existing head is removed so that showHead recreates it at the stack
				// position. It is kept if it is the only head or the last object in the map, in
				// which case showHead returns it unchanged.
				if (chatHead != null && this.chatHeads.size() > 1 && chatHead != this.chatHeads.getLastObject())
					removeChatHead(chatHead);
				
				ChatHeadView firstChatHead = this.chatHeads.values().iterator().next();
				// The new head is placed on the first head's position without arranging, so it
				// lands on the collapsed stack.
				chatHead = showHead(mySms.getContact(), false, firstChatHead.getXPosition(), firstChatHead.getYPosition());
				chatHead.updateBadge(Sms.getUnreadSmsCountByContact(this, mySms.getContact()));
				vibrate(false);
			}
		} else { // a preview is shown or no chat head is displayed
			removeAllChatHeads();
			ChatHeadView chatHead = showHead(mySms.getContact());
			chatHead.updateBadge(Sms.getUnreadSmsCountByContact(this, mySms.getContact()));
			showPreview(chatHead, mySms);
			playNotificationSound();
			vibrate(true);
		}
		
	}

	/**
	 * Each head gets its own listener instance. It keeps the head and finger positions from
	 * ACTION_DOWN, so move deltas are taken relative to the drag start.
	 */
	private View.OnTouchListener createTouchListener(final ChatHeadView chatHead) {
		return new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			long startTime = 0;
			static final int MAX_DURATION = 500;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				boolean result = true;
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					initialX = chatHead.getXPosition();
					initialY = chatHead.getYPosition();
					break;
				case MotionEvent.ACTION_UP:
					// startTime starts at 0, so the first release never counts as a double click;
					// a second release within 500 ms suppresses the click.
					boolean isDoubleClick = System.currentTimeMillis() - startTime <= MAX_DURATION;
					startTime = System.currentTimeMillis();
					// A release counts as a click when the head moved less than 20 dp on both axes
					// from where the touch began.
					if (Math.abs(initialX - chatHead.getXPosition()) < MyUtils.dpToPx(MainService.this, 20)
							&& Math.abs(initialY - chatHead.getYPosition()) < MyUtils.dpToPx(MainService.this, 20)) {
						if (!isDoubleClick)
							performChatHeadClick(chatHead);

					} else if (MainService.this.preview == null) {
						// it was not a click

						if (chatHead.getYPosition() > MyUtils.getScreenHeight(MainService.this) - MyUtils.dpToPx(MainService.this, 170)) {
							// dragged head to the bottom
							performChatHeadDelete(chatHead);

						} else if (MainService.this.detailDisplayed) {
							// In detail mode the row layout is fixed, so a dragged head animates
							// back to where it started.
							chatHead.moveTo(initialX, initialY, true);
						} else {
							moveChatHeadToBorder(chatHead);
						}
						hideDeleteView();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					MainService.this.hidePreview();
					// New position = start position + finger movement; for example, start x 840
					// plus a 60 px raw move gives 900.
					int newX = initialX + (int) (event.getRawX() - initialTouchX);
					int newY = initialY + (int) (event.getRawY() - initialTouchY);

					// Skips identical positions so the followers are not requeued.
					if (newX == chatHead.getXPosition() && newY == chatHead.getYPosition())
						break;
					chatHead.moveTo(newX, newY);
					if (!MainService.this.detailDisplayed)
						moveAllChatHeadsDelayedBy(chatHead);

					if (event.getRawY() > MyUtils.getScreenHeight(MainService.this) - MyUtils.dpToPx(MainService.this, 150)) {
						showDeleteView();
					} else {
						hideDeleteView();
					}
					break;
				default:
					// Unhandled actions return false so the view can process them.
					result = false;
				}
				return result;
			}
		};
	}
	
	private ChatHeadView showHead(final Contact contact) {
		return showHead(contact, true, 0, 0);
	}
	
	/**
	 * Heads are keyed by contact number, and an existing head is returned as is, with arrange, x
	 * and y ignored. A new head either starts at the right screen edge and animates into the row,
	 * or is placed directly at x, y. Its touch listener is attached only once, at creation.
	 */
	private ChatHeadView showHead(final Contact contact, boolean arrange, int x, int y) {
		ChatHeadView chatHead;
		if (!this.chatHeads.containsKey(contact.getNumber())) {
			chatHead = new ChatHeadView(MainService.this);
			chatHead.setContact(contact);
			this.chatHeads.put(chatHead.getContact().getNumber(), chatHead);
			
			if (arrange) {
				chatHead.moveTo(MyUtils.getScreenWidth(MainService.this), MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP));
				chatHead.show();
				arrangeChatHeads(chatHead);
			} else {
				chatHead.moveTo(x, y);
				chatHead.show();
			}

			chatHead.setOnTouchListener(createTouchListener(chatHead));
		} else {
			// a ChatHead with the same contact already exist
			chatHead = this.chatHeads.get(contact.getNumber());
		}
		
		return chatHead;
	}
	
	protected void moveChatHeadToBorder(final ChatHeadView activeChatHead) {
		this.chatHeadsMovingDelayed = false;
		int newX, newY;
	
		newY = activeChatHead.getYPosition();
	
		// Snaps to the nearer horizontal side: x 0 on the left half, otherwise 70 dp in from the
		// right edge. A negative y is clamped to 0.
		if (activeChatHead.getXPosition() < MyUtils.getScreenWidth(MainService.this) / 2) {
			newX = 0;
		} else {
			newX = MyUtils.getScreenWidth(MainService.this) - MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP + 40);
		}
		
		if (activeChatHead.getYPosition() < 0) {
			newY = 0;
		}
		
		activeChatHead.moveTo(newX, newY, true);
		this.lastUserDefinedPosition = new Point(newX, newY);
		
		// All other heads stack at the same point, collapsing the group.
		for (ChatHeadView ch : this.chatHeads.values()) {
			if (!ch.equals(activeChatHead)) {
				ch.moveTo(newX, newY, true);
			}
		}
		
	}

	/**
	 * Each other head gets a move posted 100 ms later that reads the dragged head's position at
	 * run time, so followers trail the finger. The flag is checked again when the move runs, so
	 * snapping or arranging in the meantime cancels it.
	 */
	private void moveAllChatHeadsDelayedBy(final ChatHeadView chatHead) {
		this.chatHeadsMovingDelayed = true;
		for (final ChatHeadView ch : this.chatHeads.values()) {
			if (!MainService.this.chatHeadsMovingDelayed)
				break;
			
			if (!ch.equals(chatHead)) {
				chatHead.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (MainService.this.chatHeadsMovingDelayed) {
							ch.moveTo(chatHead.getXPosition(), chatHead.getYPosition());
						}
					}
				}, 100);
			}
		}
	}
	
	private void performChatHeadDelete(ChatHeadView chatHead) {
		removeChatHead(chatHead);
		
		if (this.detailDisplayed) {
			// With heads left, the detail switches to the first head in the map's iteration order.
			if (this.chatHeads.size() > 0) {
				// TODO show detail for opened chatHead
				List<ChatHeadView> values = new ArrayList<ChatHeadView>(this.chatHeads.values());
				showDetail(values.get(0));
			} else {
				hideDetail();
			}
		} else {
			// Outside detail mode, dropping one head dismisses the whole stack.
			removeAllChatHeads();
		}
	}
	
	private void arrangeChatHeads(ChatHeadView activeChatHead) {
		arrangeChatHeads(activeChatHead, null);
	}
	
	/**
	 * Lays heads out right to left from a descending x sort, using 80 dp slots: x = width -
	 * (slot+1) * 80 dp at y 30 dp. A head whose slot would leave less than one slot before the
	 * left edge is removed. When that head is the active one, the rightmost head is removed
	 * instead. The listener only reaches the all-messages head's move.
	 */
	private void arrangeChatHeads(ChatHeadView activeChatHead, ChatHeadView.MoveToListener listener) {
		this.chatHeadsMovingDelayed = false;
		
		List<ChatHeadView> list = new ArrayList<ChatHeadView>(this.chatHeads.values());
		// rightmost chat head first
		Collections.sort(list, new Comparator<ChatHeadView>() {

			@Override
			public int compare(ChatHeadView lhs, ChatHeadView rhs) {
				if (lhs.getXPosition() < rhs.getXPosition()) {
					return 1;
				} else if (lhs.getXPosition() > rhs.getXPosition()) {
					return -1;
				} else {
					return 0;
				}
			}
		});

		Map<ChatHeadView, Point> newPositionMap = new HashMap<ChatHeadView, Point>();
		int order = 0;
		int x = 0, y = 0;
		
		int chatHeadAndSpaceWidth = MyUtils.dpToPx(MainService.this, 80);
		
		for (int i = 0; i < list.size(); i++) {
			ChatHeadView ch = list.get(i);
			
			boolean deleteChatHead = false;
			x = MyUtils.getScreenWidth(MainService.this) - (order + 1) * chatHeadAndSpaceWidth;
			y = MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP);
			
			// At width 1080 px and density 3, slots are 840, 600 and 360. The fourth would be 120,
			// and 120 - 240 < 0, so it is dropped. The slot index does not advance on a drop, so
			// every later head is dropped too.
			if (x - chatHeadAndSpaceWidth < 0) {
				// too much chat heads to show - so delete one of them
				deleteChatHead = true;
			} else {
				Point p = new Point(x, y);
				newPositionMap.put(ch, p);
				order++;
			}
			
			if (deleteChatHead) {
				ChatHeadView chatHeadToDelete = ch;
				if (ch.equals(activeChatHead)) {
					// new sms just added
					chatHeadToDelete = list.get(0);
				}
				removeChatHead(chatHeadToDelete);
			}
		}
		// The first free slot on the left, for the all-messages head. In the example with three
		// heads, 1080 - 720 - 240 gives 120.
		x = MyUtils.getScreenWidth(MainService.this) - order * chatHeadAndSpaceWidth;
		
		// set new Positions
		for (ChatHeadView ch : newPositionMap.keySet()) {
			Point p = newPositionMap.get(ch);
			ch.moveTo(p.x, p.y, true);
		}
		
		// y holds the default top here only if the list had at least one head; with an empty list
		// it is still 0.
		if (this.allSmsHead != null) {
			if (x > 0) {
				this.allSmsHead.moveTo(x - chatHeadAndSpaceWidth, y, true, listener);
			}
		}
	}

	private void performChatHeadClick(final ChatHeadView chatHead) {
		// A tap while a preview shows opens that head's detail, a tap on the open contact closes
		// it, and any other tap switches to the tapped head.
		if (this.preview != null) {
			hidePreview();
			showDetail(chatHead);
		} else {
			// if user clicked already opened conversation, close it
			if (this.detailDisplayed) {
				if (chatHead.getContact().equals(this.detailContact)) {
					hideDetail();
				} else {
					showDetail(chatHead);
				}
			} else {
				showDetail(chatHead);
			}
		}
	}
	
	private void hidePreview() {
		if (this.preview != null) {
			// Nulling the field makes repeated calls no-ops and lets showPreview and
			// handleReceivedSms test for a visible preview.
			this.windowManager.removeView(this.preview);
			this.preview = null;
		}
	}
	
	private void showPreview(final ChatHeadView chatHead, Sms sms) {
		hidePreview();
		// The heads are arranged first so the preview appears under the row it refers to.
		arrangeChatHeads(chatHead);
		
		this.preview = new PreviewView(MainService.this);
		this.preview.setSms(sms);
		this.preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidePreview();
				showDetail(chatHead);
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.windowAnimations = android.R.style.Animation_Toast;
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = 0;
		// 110 dp from the top places the preview below the head row at 30 dp, anchored to the
		// right edge.
		params.y = MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP + 80);
		
		this.windowManager.addView(this.preview, params);
	}
	
	private void removeChatHead(ChatHeadView chatHead) {
		chatHead.hide();
		this.chatHeads.remove(chatHead.getContact().getNumber());
	}

	private void removeAllChatHeads() {
		for (ChatHeadView ch : this.chatHeads.values()) {
			ch.hide();
		}
		this.chatHeads.clear();
		// Forgetting the snapped position makes the next collapse use the default corner.
		this.lastUserDefinedPosition = null;
	}
	
	/**
	 * Tells the detail screen to close, then resets local state. doHideDetail alone is used when
	 * the detail side has already closed or must not be told.
	 */
	private void hideDetail() {
		if (this.detailDisplayed) {
			Intent intent = new Intent(Config.ACTION_DETAIL_CLOSE);
			sendBroadcast(intent);
						
			doHideDetail();
		}
	}
	
	private void doHideDetail() {
		this.detailDisplayed = false;
		this.detailContact = null;
		
		if (this.allSmsHead != null) {
			this.allSmsHead.hide();
			this.allSmsHead = null;
		}
		
		// Every head moves to the same point, the last snapped position or 70 dp in from the right
		// at 30 dp, restacking the group.
		for (ChatHeadView ch : this.chatHeads.values()) { 
			int newX = MyUtils.getScreenWidth(MainService.this) - MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP + 40);
			int newY = MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP);
			if (this.lastUserDefinedPosition != null) {
				newX = this.lastUserDefinedPosition.x;
				newY = this.lastUserDefinedPosition.y;
			}
			ch.moveTo(newX, newY, true);
		}
	}
	
	/**
	 * Before the detail is open, the activity is started with NEW_TASK, which a Service context
	 * needs. Afterwards the same extras are broadcast as an update.
	 */
	private void callDetailActivity(int arrowPosition, String number) {
		Intent intent;
		if (!MainService.this.detailDisplayed) {
			intent = new Intent(MainService.this, ChatHeadDetailActivity.class);
		} else {
			intent = new Intent(Config.ACTION_DETAIL_UPDATE);
		}
		intent.putExtra("arrowPosition", arrowPosition);
		intent.putExtra("number", number);
		
		if (!MainService.this.detailDisplayed) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			sendBroadcast(intent);
		}
	}

	private void showDetail(ChatHeadView chatHead) {
		showDetail(chatHead, true);
	}
	
	private void showDetail(final ChatHeadView chatHead, final boolean callDetailActivity) {
		
		// The all-messages head has a null contact and is created once per detail session;
		// doHideDetail removes it.
		if (this.allSmsHead == null) {
			this.allSmsHead = new ChatHeadView(MainService.this);
			this.allSmsHead.setContact(null);
			this.allSmsHead.moveTo(MyUtils.getScreenWidth(MainService.this), MyUtils.dpToPx(MainService.this, CHATHEAD_VIEW_DEFAULT_TOP));
			this.allSmsHead.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap while a contact is open switches the detail to all messages using an
					// empty number; a second tap closes the detail.
					if (MainService.this.detailDisplayed) {
						if (MainService.this.detailContact != null) {
							callDetailActivity(getChatHeadArrowPosition(MainService.this.allSmsHead), "");
							MainService.this.detailContact = null;
						} else {
							hideDetail();
						}
					}
				}
			});
			this.allSmsHead.show();
		}

		arrangeChatHeads(chatHead, new ChatHeadView.MoveToListener() {

			@Override
			public void onAnimationEnd() {
				// The activity or update is sent only after the row animation ends, so the arrow
				// position uses the head's final x.
				if (callDetailActivity)
					callDetailActivity(getChatHeadArrowPosition(chatHead), chatHead.getContact().getNumber());
				
				MainService.this.detailDisplayed = true;
				MainService.this.detailContact = chatHead.getContact();
			}
		});
		
		// The badge clears at once, since opening the conversation counts as reading it.
		chatHead.updateBadge(0);
	}

	private int getChatHeadArrowPosition(ChatHeadView chatHead) {
		// Centre of the head: x plus half of 70 dp. For example, x 600 at density 3 gives 600 +
		// 105 = 705.
		return chatHead.getXPosition() + MyUtils.dpToPx(MainService.this, 70) / 2;
	}

	private void showDeleteView() {
		// Created lazily once; later calls do nothing until hideDeleteView removes it.
		if (this.deleteView == null) {
			this.deleteView = new LinearLayout(MainService.this);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.view_delete, this.deleteView);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT, MyUtils.dpToPx(MainService.this, DELETE_VIEW_HEIGHT),
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		            PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.BOTTOM;
			params.windowAnimations = android.R.style.Animation_InputMethod;
			
			this.windowManager.addView(this.deleteView, params);
		}
	}

	private void hideDeleteView() {
		if (this.deleteView != null) {
			this.windowManager.removeView(this.deleteView);
			this.deleteView = null;
		}
	}

	private void playNotificationSound() {
		try {
			MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.defaultsound);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// The player is released when playback ends. A failed create, which returns
					// null, ends in the catch and is only logged.
					player.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			Logger.logW("Cannot play notification sound!");
		}
	}
	
	private void vibrate(boolean longVibrate) {
		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long ms = 300;
			// 1000 ms for a new preview, 300 ms for messages that only update heads.
			if (longVibrate)
				ms = 1000;
			v.vibrate(ms);
		} catch (Exception e) {
			Logger.logW("Cannot vibrate!");
		}
	}

	/**
	 * Sends ACTION_SMS_OPENED, which this service's receiver handles, so it only has an effect
	 * while the service is running.
	 */
	public static void openConversationForNumber(Context context, String number) {
		Intent i = new Intent();
		i.setAction(Config.ACTION_SMS_OPENED);
		i.putExtra("number", number);
		context.sendBroadcast(i);
	}

}
