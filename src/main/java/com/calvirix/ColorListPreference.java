/*
 * Converts between the list's "#AARRGGBB" entry values and an int colour stored in shared
 * preferences under the key.
 */
package com.calvirix;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of named colours whose values are "#AARRGGBB" texts, stored as int colours under the
 * key, as Config reads them.
 */
public class ColorListPreference extends ListPreference {

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Color.parseColor throws on text it cannot parse, so every entry value must be a colour
		// string.
		return persistInt(Color.parseColor(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// A missing key returns the default rather than the text for 0.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		// Produces eight uppercase hex digits; for example, 0xFF00FF00 becomes "#FF00FF00". An
		// entry is selected only if its value is written the same way.
		return String.format("#%08X", getPersistedInt(0));
	}
}
