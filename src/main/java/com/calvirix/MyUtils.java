/*
 * Converts dp to pixels, reads the screen size in pixels and detects an emulator from build
 * properties.
 */
package com.calvirix;

import android.content.Context;
import android.os.Build;

/**
 * Screen size and density helpers.
 */
public class MyUtils {

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel; for example, 22 dp at density 1.5 gives 33 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Emulator images report a generic fingerprint or an "sdk" product.
	 */
	public static boolean isEmulatorRunning() {
		return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk");
	}
}
