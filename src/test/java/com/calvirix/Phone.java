/*
 * Sets up the phone the app runs on in tests and acts on it as a user or the radio would. setUp()
 * registers the SMS and contacts providers and an isms binder service and clears Sms's receiver
 * filter; the other methods launch the app, list overlay windows, deliver messages, report send
 * results and add contacts. Methods that post work idle the main looper before returning, so
 * callers see its effects at once.
 */
package com.calvirix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;

import com.android.internal.telephony.ISms;
import com.calvirix.stubs.ContactStore;
import com.calvirix.stubs.Radio;
import com.calvirix.stubs.SmsStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The stand-in phone of stubs/ for tests: its SMS store, its contacts (stubs/com/calvirix/stubs/contacts.txt)
 * and its radio. Call setUp() first in each test.
 */
public class Phone {
	public static void setUp() {
		// URIs with authority sms resolve to SmsStore, and the contacts authority to ContactStore.
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactStore.class, ContactsContract.AUTHORITY);
		// The radio's SMS service, of which SmsManager.divideMessage asks the subscription.
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
			public IBinder asBinder() {
				return new Binder();
			}
		}));
		// Sms registers its sent receiver once per process, and each test is a new process.
		ReflectionHelpers.setStaticField(Sms.class, "intentFilter", null);
	}

	/** The user starts the app from the launcher; the phone runs the service that it starts. */
	public static MainService launch() {
		// Launching MainActivity is expected to start MainService; its intent is taken from the
		// application shadow's queue of started services.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(MainService.class, service).create().startCommand(0, 1).get();
	}

	/** The views of a class that are shown over other apps, oldest first. */
	public static <T extends View> List<T> overlays(Class<T> type) {
		List<T> views = new ArrayList<T>();
		// The window manager shadow lists the views added to it, in order.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (type.isInstance(v)) views.add(type.cast(v));
		return views;
	}

	/** An SMS from the number arrives now (the test's clock). */
	public static void deliver(String number, String text) {
		deliver(number, text, System.currentTimeMillis());
	}

	public static void deliver(String number, String text, long timeMillis) {
		Radio.deliver(RuntimeEnvironment.getApplication(), number, text, timeMillis);
		// Idling runs the work the delivery posted, so the app has reacted when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The radio reports the last send's result: Activity.RESULT_OK or an SmsManager.RESULT_ERROR_* code. */
	public static void reportSent(int resultCode) {
		Radio.reportSent(RuntimeEnvironment.getApplication(),
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents(), resultCode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds a contact with the number of a type (Contact.TYPE_*) and returns its id. */
	public static long addContact(String name, String number, int type) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
		// The insert returns a URI ending in the new row's id, which parseId reads.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values));
	}
}
