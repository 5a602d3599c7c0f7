/*
 * Drives SettingsActivity as a user would, through its preference list and dialogs, and checks
 * what each choice stores and changes elsewhere: message colours in Config and in the message
 * views, a restore that rebuilds the screen, the notification text, which preference is enabled,
 * and the pages that links open. A fresh activity is built for each test.
 */
package com.calvirix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * ARGB colours the tests expect: two picked from the lists, then the sent and received
	 * defaults.
	 */
	static final int RED = 0xFFC62828, PURPLE = 0xFF6A1B9A, BLUE = 0xFF0277BD, GREEN = 0xFF2E7D32;
	SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

	/** Taps the preference with this key in a list of preferences, as a user does. */
	void tap(ListView lv, String key) {
		ListAdapter ad = lv.getAdapter();
		int i = 0;
		while (!key.equals(((Preference) ad.getItem(i)).getKey())) i++;
		lv.performItemClick(null, i, 0);
		// Lets the click's posted work, such as opening a dialog, run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a list preference of the main screen and picks its entry at index. */
	void pick(String key, int index) {
		tap(a.getListView(), key);
		// The list preference's dialog is the latest alert, and clicking an item stores that
		// entry's value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects keys depth first, each group before its children, so categories appear where they
	 * are shown.
	 */
	void keys(PreferenceGroup g, List<String> out) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			out.add(p.getKey());
			if (p instanceof PreferenceGroup) keys((PreferenceGroup) p, out);
		}
	}

	int drawn(ConversationMessageView v, boolean incoming) {
		Sms sms = new Sms();
		sms.setIncoming(incoming);
		sms.setTime(new Date());
		sms.setContact(new Contact(1, "Ann", "5551234"));
		v.setOwner(new Contact(0, "Me", "5550000"));
		v.setSms(sms);
		// The bubble colour is read from its background and must also be the rectangle's colour
		// and the name's text colour.
		int bubble = ((GradientDrawable) v.tvMessage.getBackground()).getColor().getDefaultColor();
		assertEquals(bubble, ((GradientDrawable) v.rectangle.getBackground()).getColor().getDefaultColor());
		assertEquals(bubble, v.tvName.getCurrentTextColor());
		return bubble;
	}

	@Test
	public void pickedColoursAreStoredAndDrawn() {
		// Entry 2 of the sent list is RED and entry 3 of the received list is PURPLE.
		pick("sent_sms_color", 2);
		pick("received_sms_color", 3);
		assertEquals(RED, Config.getSentColor(a));
		assertEquals(PURPLE, Config.getReceivedColor(a));
		assertEquals(RED, drawn(new ConversationMessageSentView(a), false));
		assertEquals(PURPLE, drawn(new ConversationMessageReceivedView(a), true));
	}

	@Test
	public void restoreBringsDefaultsBackOnARebuiltScreen() {
		List<String> expected = Arrays.asList("received_sms_color", "sent_sms_color", "restore_colors",
				"notification_icon_action", "favorites_type", "most_used_count", "rate", "about_group", "bugs_and_ideas");
		List<String> shown = new ArrayList<>();
		keys(a.getPreferenceScreen(), shown);
		assertEquals(expected, shown);
		pick("sent_sms_color", 2);
		pick("received_sms_color", 3);
		// Restore asks for confirmation, and its positive button resets both colours.
		tap(a.getListView(), "restore_colors");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BLUE, Config.getSentColor(a));
		assertEquals(GREEN, Config.getReceivedColor(a));
		shown.clear();
		keys(a.getPreferenceScreen(), shown);
		// The same keys after restore show the screen was rebuilt, and its list values hold the
		// defaults as #AARRGGBB text, BLUE as #FF0277BD.
		assertEquals(expected, shown);
		assertEquals("#FF0277BD", ((ColorListPreference) a.findPreference("sent_sms_color")).getValue());
		assertEquals("#FF2E7D32", ((ColorListPreference) a.findPreference("received_sms_color")).getValue());
	}

	@Test
	public void notificationActionRepostsTheNotification() {
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		pick("notification_icon_action", 1);
		// Each choice reposts notification 1000 with matching content text.
		assertEquals(a.getString(R.string.tap_to_last_conversation), shadowOf(shadowOf(nm).getNotification(1000)).getContentText());
		pick("notification_icon_action", 0);
		assertEquals(a.getString(R.string.tap_to_new_conversation), shadowOf(shadowOf(nm).getNotification(1000)).getContentText());
	}

	@Test
	public void mostUsedCountIsEnabledOnlyForMostUsed() {
		assertTrue(a.findPreference("most_used_count").isEnabled());
		// Entry 1 of favorites_type disables most_used_count, and entry 0 enables it again.
		pick("favorites_type", 1);
		assertFalse(a.findPreference("most_used_count").isEnabled());
		pick("favorites_type", 0);
		assertTrue(a.findPreference("most_used_count").isEnabled());
	}

	@Test
	public void rateAndBugsOpenTheirPages() {
		tap(a.getListView(), "rate");
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.calvirix.full", rate.getDataString());
		// About opens a dialog with its own preference list, which holds the bugs entry.
		tap(a.getListView(), "about_group");
		Dialog about = ShadowDialog.getLatestDialog();
		tap((ListView) about.findViewById(android.R.id.list), "bugs_and_ideas");
		Intent bugs = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, bugs.getAction());
		assertEquals("https://feedback.example/community", bugs.getDataString());
	}
}
