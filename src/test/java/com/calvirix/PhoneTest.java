/*
 * Reads a contact and the owner from the phone set up by Phone, and waits for a contact photo that
 * is loaded off the main thread.
 */
package com.calvirix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's contacts from the stand-in phone of stubs/, with their photos. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void contactsComeFromThePhoneWithTheirPhoto() throws InterruptedException {
		Contact ann = Contact.createByNumber(context, "(650) 555-0101");
		assertEquals("Ann Baker", ann.getName());
		// Lookup matches the number in another spelling, and getNumber returns the stored format.
		assertEquals("+1 650-555-0101", ann.getNumber());
		assertEquals("Pat Owner", Contact.getOwner(context).getName());

		ImageView iv = new ImageView(context);
		ann.displayPhoto(iv);
		// Polls up to 200 times, 10 ms apart, idling the main looper so the loaded photo is
		// delivered; displayPhoto must set a BitmapDrawable at once, since the cast runs before
		// the photo arrives.
		for (int i = 0; i < 200 && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() != 48; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
	}
}
