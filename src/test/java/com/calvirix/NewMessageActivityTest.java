/*
 * Exercises NewMessageActivity on the phone set up by Phone: how its list groups favourites and
 * all contacts, filtering by the recipient field, and what a tap, a swipe or a long press on a row
 * does. Each test sets preferences and sent messages first, then opens the activity, since the
 * list is built from them as it starts. rows() and touch() work on laid-out children, so they see
 * only rows that fit on screen; the h640dp qualifier gives room for every row used here.
 */
package com.calvirix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The new message screen as the notification opens it, on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h640dp")
public class NewMessageActivityTest {
	/**
	 * Titles of the two section headers.
	 */
	static final String FAV = "Favorites", ALL = "All contacts";
	final Application app = RuntimeEnvironment.getApplication();
	NewMessageActivity a;
	ListView list;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	void open() {
		// setup() takes the activity through create, start and resume and into view.
		a = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.activity_new_message_listview);
	}

	void pref(String key, String value) {
		// commit() writes at once, so the activity reads the value when it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** What the list shows: header titles and contact names. */
	List<String> rows() {
		// Runs pending main-thread work, such as a reload after typing, before reading the rows.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			out.add(v instanceof ContactView ? ((ContactView) v).getContact().getName() : ((TextView) v).getText().toString());
		}
		return out;
	}

	/** A finger on the row at index, held ms, lifted dx further right. */
	void touch(int index, int dx, long ms) {
		View row = list.getChildAt(index);
		// Near the left edge, at the row's vertical middle.
		float x = 20, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// The move at half the distance and the lift at the full distance, both after the hold.
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The number of the last SMS_OPENED broadcast, or null. */
	String opened() {
		String number = null;
		// Scans every broadcast so far; the last match wins.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (Config.ACTION_SMS_OPENED.equals(i.getAction())) number = i.getStringExtra("number");
		return number;
	}

	@Test
	public void listShowsMostUsedFavouritesByNameThenAllContacts() {
		pref("most_used_count", "2");
		// Three messages go to one number, two to another written two ways, and one to a third;
		// the two spellings count as one number with 2, which beats the single, and the top two
		// are then listed by name, not by count.
		String[] sent = { "6505550103", "6505550103", "6505550103", "+1 650 555 0101", "(650) 555-0101", "6505550102" };
		for (String number : sent) {
			ContentValues v = new ContentValues();
			v.put("address", number);
			v.put("body", "hi");
			v.put("date", System.currentTimeMillis());
			app.getContentResolver().insert(Uri.parse("content://sms/sent"), v);
		}
		open();
		assertEquals(Arrays.asList(FAV, "Ann Baker", "Cid Dunn", ALL, "Ann Baker", "Bob Carter", "Cid Dunn"), rows());
	}

	@Test
	public void withoutAContactsProviderMostUsedFavouritesShowTheirNumbers() {
		// Clearing the contacts authority leaves no contacts, so the favourite shows its raw
		// number and All contacts is empty.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
		ContentValues v = new ContentValues();
		v.put("address", "6505550103");
		v.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://sms/sent"), v);
		open();
		assertEquals(Arrays.asList(FAV, "6505550103", ALL), rows());
	}

	@Test
	public void typingFiltersAndEnterOpensOnlyAWellFormedNumber() {
		open();
		EditText et = (EditText) a.findViewById(R.id.activity_new_message_et_recipient);
		// Letters filter by name, digits by number.
		et.setText("bo");
		assertEquals(Arrays.asList(FAV, ALL, "Bob Carter"), rows());
		et.setText("0103");
		assertEquals(Arrays.asList(FAV, ALL, "Cid Dunn"), rows());

		et.setText("abc");
		// A full key press, down then up.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// Text that is not a phone number shows a toast and leaves the screen open with nothing
		// broadcast.
		assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(opened());

		et.setText("6505550199");
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("6505550199", opened());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapOpensAndSwipeCallsAContactButNotAHeader() {
		open();
		// With no sent messages Favorites is empty, so row 1 is the All contacts header.
		assertEquals(Arrays.asList(FAV, ALL, "Ann Baker", "Bob Carter", "Cid Dunn"), rows());
		// A swipe on one header and a tap on the other start nothing.
		touch(1, 200, 0);
		touch(0, 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(opened());
		assertFalse(a.isFinishing());

		// Row 3 is a contact: swiping right calls it, and tapping opens it and closes the screen,
		// both with the number in +1 form.
		touch(3, 200, 0);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+16505550102"), call.getData());
		touch(3, 0, 0);
		assertEquals("+16505550102", opened());
		assertTrue(a.isFinishing());
	}

	@Test
	public void longPressTogglesAUserDefinedFavouriteOnly() {
		pref("favorites_type", "USER_DEFINED");
		Config.saveFavoriteContactNumbers(app, Arrays.asList(new Contact(3, "Cid Dunn", "650 555 0103")));
		open();
		assertEquals(Arrays.asList(FAV, "Cid Dunn", ALL, "Ann Baker", "Bob Carter", "Cid Dunn"), rows());
		// A one-second hold opens the row menu; row 3 is the first contact of the full list.
		touch(3, 0, 1000);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add to favorites", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(Arrays.asList(FAV, "Ann Baker", "Cid Dunn", ALL, "Ann Baker", "Bob Carter", "Cid Dunn"), rows());
		// The added number goes after the one saved before, in the contact's own format, while the
		// section sorts by name.
		assertEquals(Arrays.asList("650 555 0103", "+1 650-555-0101"), Config.getFavoriteContactNumbers(app));

		// Row 2 is now the earlier favourite, so its menu offers removal.
		touch(2, 0, 1000);
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove from favorites", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertEquals(Arrays.asList(FAV, "Ann Baker", ALL, "Ann Baker", "Bob Carter", "Cid Dunn"), rows());
		assertEquals(Arrays.asList("+1 650-555-0101"), Config.getFavoriteContactNumbers(app));

		pref("favorites_type", "MOST_USED");
		menu.dismiss();
		touch(1, 0, 1000);
		// Under MOST_USED a long press opens no menu: the latest dialog is still the one dismissed
		// above.
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
	}
}
