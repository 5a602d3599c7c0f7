package com.calvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/** The app's own code on the stand-in phone of stubs/ (SMS store, contacts, radio). */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void sentSmsGoesToTheSentBoxAndItsErrorIsStored() {
		Sms sms = new Sms();
		sms.setContact(Contact.createByNumber(context, "6505550102"));
		sms.setText("On my way");
		sms.setTime(new Date());
		assertTrue(sms.saveAndSend(context));
		assertEquals(Arrays.asList(sms.getContact()), Contact.getMostUsedContacts(context, 5));

		Phone.reportSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertFalse(sms.isSending());
		assertEquals(context.getString(R.string.sms_send_error), ShadowToast.getTextOfLatestToast());
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms/" + sms.getId()), new String[] { "error_code" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, c.getInt(0));
		c.close();
	}

	@Test
	public void contactsComeFromThePhoneWithTheirPhoto() throws InterruptedException {
		Contact ann = Contact.createByNumber(context, "(650) 555-0101");
		assertEquals("Ann Baker", ann.getName());
		assertEquals("+1 650-555-0101", ann.getNumber());
		assertEquals("Pat Owner", Contact.getOwner(context).getName());

		ImageView iv = new ImageView(context);
		ann.displayPhoto(iv);
		for (int i = 0; i < 200 && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() != 48; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}
}
