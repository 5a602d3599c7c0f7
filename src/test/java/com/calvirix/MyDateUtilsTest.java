/*
 * Checks MyDateUtils against the live clock and default time zone: section labels relative to
 * today, a post's "ago" text with the time that text next changes, truncated and calendar spans,
 * rounding to minute steps, and formatting and parsing in a named zone.
 */
package com.calvirix;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDateUtilsTest {
	/**
	 * Shifts now by whole calendar days in the default zone, keeping the clock time.
	 */
	private static Date day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	@Test
	public void sectionLabels() {
		assertEquals("Today", MyDateUtils.formatSectionDate(new Date()));
		assertEquals("Yesterday", MyDateUtils.formatSectionDate(day(-1)));
		assertEquals("Tomorrow", MyDateUtils.formatSectionDate(day(1)));
		assertEquals(new SimpleDateFormat("E d MMM").format(day(-3)), MyDateUtils.formatSectionDate(day(-3)));
	}

	/**
	 * nextSecs is how many seconds ahead of now the label is due to change; the clock is read
	 * again a few milliseconds after the post date is built, and rounding to whole seconds absorbs
	 * that drift.
	 */
	private static void postDate(long agoMs, String text, long nextSecs) {
		MyDateUtils.PostDate p = MyDateUtils.formatPostDate(RuntimeEnvironment.getApplication(), new Date(System.currentTimeMillis() - agoMs));
		assertEquals(text, p.text);
		assertEquals(nextSecs, Math.round((p.nextUpdateOn.getTime() - System.currentTimeMillis()) / 1000.0));
	}

	@Test
	public void postDateAtEachBoundary() {
		// 59500 ms still reads 59 seconds, so seconds are truncated, while 3599500 ms reads 60
		// minutes and 86399500 ms reads 24 hours, so minutes and hours are rounded.
		postDate(4500, "just now", 5);
		postDate(5000, "5 seconds ago", 55);
		postDate(59500, "59 seconds ago", 1);
		postDate(60000, "1 minutes ago", 30);
		postDate(3599500, "60 minutes ago", 30);
		postDate(3600000, "1 hours ago", 1800);
		postDate(86399500, "24 hours ago", 1800);
		// From a full day back the text is the local date and time, and Long.MAX_VALUE as the next
		// update means it is never refreshed.
		Date dayAgo = new Date(System.currentTimeMillis() - 86400000);
		MyDateUtils.PostDate p = MyDateUtils.formatPostDate(RuntimeEnvironment.getApplication(), dayAgo);
		assertEquals(MyDateUtils.formatDateTimeLocal(RuntimeEnvironment.getApplication(), dayAgo), p.text);
		assertEquals(Long.MAX_VALUE, p.nextUpdateOn.getTime());
		p = MyDateUtils.formatPostDate(RuntimeEnvironment.getApplication(), null);
		assertEquals("n/a", p.text);
		assertEquals(Long.MAX_VALUE, p.nextUpdateOn.getTime());
	}

	private static Date at(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(s);
	}

	@Test
	public void spansAndRounding() throws Exception {
		// secsBetween truncates toward zero in both directions: 1.999 s gives 1 and -1.5 s gives
		// -1.
		assertEquals(1, MyDateUtils.secsBetween(at("2020-01-01 10:00:00.000"), at("2020-01-01 10:00:01.999")));
		assertEquals(-1, MyDateUtils.secsBetween(at("2020-01-01 10:00:01.500"), at("2020-01-01 10:00:00.000")));
		// Years count by calendar date: one day short of the tenth anniversary gives 9, while the
		// anniversary date at midnight gives 10 although it is twelve hours short.
		assertEquals(9, MyDateUtils.yearsBetween(at("2000-06-15 12:00:00.000"), at("2010-06-14 12:00:00.000")));
		assertEquals(10, MyDateUtils.yearsBetween(at("2000-06-15 12:00:00.000"), at("2010-06-15 00:00:00.000")));
		// Both times go up to the next quarter hour: 10:07 becomes 10:15 even though 10:00 is
		// closer.
		assertEquals(at("2020-01-01 10:15:00.000"), MyDateUtils.roundDateToNearestMinutes(at("2020-01-01 10:07:00.000"), 15));
		assertEquals(at("2020-01-01 11:00:00.000"), MyDateUtils.roundDateToNearestMinutes(at("2020-01-01 10:52:00.000"), 15));
	}

	@Test
	public void formatAndParseInAZone() throws Exception {
		String f = "yyyy-MM-dd HH:mm";
		// Epoch 0 reads 05:45 in GMT+05:45, and parsing that text in the same zone returns epoch
		// 0.
		assertEquals("1970-01-01 05:45", MyDateUtils.formatDateTime(new Date(0), f, Locale.US, "GMT+05:45"));
		assertEquals(new Date(0), MyDateUtils.parseString("1970-01-01 05:45", f, Locale.US, "GMT+05:45"));
		assertEquals(new SimpleDateFormat(f, Locale.US).format(new Date(0)), MyDateUtils.formatDateTime(new Date(0), f, Locale.US));
		assertEquals(new Date(0), MyDateUtils.parseString(new SimpleDateFormat(f, Locale.US).format(new Date(0)), f, Locale.US));
	}
}
