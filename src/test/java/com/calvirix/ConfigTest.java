/*
 * Checks three behaviours of Config: a round trip of favourite numbers, the fallback for a
 * most-used count that is not a number, and the lite check by package name.
 */
package com.calvirix;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void favoriteNumbersRoundTrip() {
		// Only the numbers are stored, in the given order and with their spaces kept.
		Config.saveFavoriteContactNumbers(context, Arrays.asList(new Contact(1, "Ann", "123"), new Contact(2, "Bob", "+31 456")));
		assertEquals(Arrays.asList("123", "+31 456"), Config.getFavoriteContactNumbers(context));
	}

	@Test
	public void mostUsedCountAndLiteVersion() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("most_used_count", "many").commit();
		// A value that is not a number falls back to 3.
		assertEquals(Integer.valueOf(3), Config.getMostUsedCount(context));
		assertFalse(Config.isLiteVersion(context));
		// The wrapper changes only the package name, so the lite check depends on that alone.
		assertTrue(Config.isLiteVersion(new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.Calvirix.Lite";
			}
		}));
	}
}
