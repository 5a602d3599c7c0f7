/*
 * Writes warnings and errors to the Android log under one fixed tag.
 */
package com.calvirix;

import android.util.Log;

public class Logger {

	private static final String TAG = "CalviRix";

	public static void logW(String message) {
		Log.w(TAG, message);
	}

	public static void logE(String message) {
		Log.e(TAG, message);
	}
}
