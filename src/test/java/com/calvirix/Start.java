/*
 * Runs the app end to end for a person to look at: Phone launches it, the SettingsActivity it asks
 * for is built, each SMS from the "sms" property is delivered, and the result is printed and
 * drawn. Chat heads and previews are read from the overlay windows, and the activity and every
 * TYPE_PHONE overlay are saved as PNGs. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.calvirix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs the app as a phone would: launched from MainActivity, then each SMS of the system property
 * "sms" ("number:text", several split by ';') arrives through the radio stand-in. Prints what the
 * app shows and writes PNGs of its windows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		Phone.setUp();
		MainService service = Phone.launch();
		// The launch also asks for SettingsActivity, and that intent is built here so the activity
		// can be drawn.
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: " + shadowOf(n).getContentTitle() + " - " + shadowOf(n).getContentText());

		// Entries without a colon are skipped, so an unset property delivers nothing; the text is
		// everything after the first colon, so "a:b:c" sends "b:c" from a.
		for (String sms : System.getProperty("sms", "").split(";")) {
			if (sms.contains(":")) {
				Phone.deliver(sms.substring(0, sms.indexOf(':')), sms.substring(sms.indexOf(':') + 1));
				// Four seconds of clock let the app's timed reactions to each message run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			}
		}
		for (ChatHeadView head : Phone.overlays(ChatHeadView.class)) {
			// The second child is the unread badge, printed only when visible.
			TextView badge = (TextView) head.getChildAt(1);
			System.out.println("Chat head: " + (head.getContact() == null ? "all messages" : head.getContact().getName())
					+ (badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : ""));
		}
		for (PreviewView preview : Phone.overlays(PreviewView.class)) {
			System.out.println("Preview: " + ((TextView) preview.findViewById(R.id.view_preview_tv_sender)).getText()
					+ ((TextView) preview.findViewById(R.id.view_preview_tv_text)).getText());
		}

		File dir = new File("target/screens");
		dir.mkdirs();
		save(activity.getWindow().getDecorView(), new File(dir, "activity.png"));
		int i = 0;
		for (View overlay : Phone.overlays(View.class)) {
			// Only overlays of type TYPE_PHONE are saved, numbered from 1.
			if (((WindowManager.LayoutParams) overlay.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
				save(overlay, new File(dir, "overlay" + (++i) + "-" + overlay.getClass().getSimpleName() + ".png"));
		}
		System.out.println("Screens: " + dir.getAbsolutePath());
	}

	private static void save(View view, File file) throws Exception {
		// At least 1 by 1, since a view that was never laid out has zero size and a bitmap cannot.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		// Dark grey shows through the transparent parts of the view.
		bitmap.eraseColor(Color.DKGRAY);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
