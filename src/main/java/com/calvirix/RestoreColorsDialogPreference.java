/*
 * Restores the default message colours when the dialog closes with OK, and then calls an optional
 * listener.
 */
package com.calvirix;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Asks before putting the default message colours back; on OK it restores them and tells the
 * listener.
 */
public class RestoreColorsDialogPreference extends DialogPreference {

	public interface OnRestoreListener {
		void onRestore();
	}

	private OnRestoreListener listener;

	public RestoreColorsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnRestoreListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled or dismissed dialog passes false, and nothing changes.
		if (positiveResult) {
			Config.restoreDefaultColors(getContext());
			// Runs after the defaults are written, so the listener can read them back.
			if (listener != null) listener.onRestore();
		}
	}
}
