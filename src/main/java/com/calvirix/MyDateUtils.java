/*
 * Date helpers for formatting, parsing and day arithmetic. getDateFormat keeps one
 * SimpleDateFormat per format string and locale for each thread, held in a table of ThreadLocal
 * values. The formatting and parsing methods reuse that per-thread instance and set its time zone
 * on every call, so no zone carries over from an earlier call. The Calendar-based helpers work in
 * the default zone and locale. formatPostDate builds relative-age text from secsBetween and
 * addSecsToDate, and also says when that text goes stale.
 */
package com.calvirix;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyDateUtils {
	
	/**
	 * Keyed by the format string followed by locale.toString(); each ThreadLocal yields a separate
	 * SimpleDateFormat per thread.
	 */
	private static Hashtable<String, ThreadLocal> dateFormatList = new Hashtable<String, ThreadLocal>();

	private static SimpleDateFormat getDateFormat(final String formatString, final Locale locale) {
    	ThreadLocal formats = dateFormatList.get(formatString + locale.toString());
	    if (formats == null) {
	        formats = new ThreadLocal() {
	            @Override
	            protected synchronized Object initialValue() {
	            	SimpleDateFormat sdf = new SimpleDateFormat(formatString, locale);
	        		// UTC is only the starting zone, because every public caller in this class
	        		// sets a zone before use.
	        		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	                return sdf;
	            }
	        };
	        dateFormatList.put(formatString + locale.toString(), formats);
	    }
	    return (SimpleDateFormat)formats.get();
	}
	
	public static String formatDateTime(Date aDate, String formatString, Locale locale) {
		SimpleDateFormat sdf = getDateFormat(formatString, locale);
		// The instance is reused for the thread, so the zone is set on each call; without this, a
		// zone from an earlier four-argument call would stay in effect.
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(aDate);
	}

	public static String formatDateTime(Date aDate, String formatString, Locale locale, String timeZone) {
		SimpleDateFormat sdf = getDateFormat(formatString, locale);
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelt zone
		// formats as GMT and throws no error.
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
    	return sdf.format(aDate);
	}

	public static Date parseString(String str, String formatString, Locale locale) throws ParseException {
		SimpleDateFormat sdf = getDateFormat(formatString, locale);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.parse(str);
	}

	public static Date parseString(String str, String formatString, Locale locale, String timeZone) throws ParseException {
		SimpleDateFormat sdf = getDateFormat(formatString, locale);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.parse(str);
	}
	
	public static String formatDateLocal(Context context, Date aDate) {
		return android.text.format.DateFormat.getDateFormat(context).format(aDate);
	}

	public static String formatDateTimeLocal(Context context, Date aDate) {
		return android.text.format.DateFormat.getDateFormat(context).format(aDate) + " " +
				android.text.format.DateFormat.getTimeFormat(context).format(aDate);
	}
	
	public static String formatTimeLocal(Context context, Date aDate) {
		return android.text.format.DateFormat.getTimeFormat(context).format(aDate);
	}
    
	/**
	 * Clears the time fields in the default zone, so any two instants on the same local calendar
	 * day map to the same Date and compare equal.
	 */
	public static Date dateTimeToDate(Date dateWithTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateWithTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	public static Date addSecsToDate(Date date, int secs) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(date); 
		c.add(Calendar.SECOND, secs);
		return c.getTime();
	}

	public static Date addMiliSecsToDate(Date date, int milisecs) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(date); 
		c.add(Calendar.MILLISECOND, milisecs);
		return c.getTime();
	}

	/**
	 * Rounds up to the next multiple of minutes and leaves seconds alone. For example, 10:07 with
	 * minutes 15 gives remainder 7 and adds 8, giving 10:15. A time already on a multiple still
	 * moves forward: 10:15 becomes 10:30. A minutes value of 0 throws ArithmeticException from the
	 * modulo.
	 */
	public static Date roundDateToNearestMinutes(Date date, int minutes) {
		Calendar c = Calendar.getInstance(); 
		c.setTime(date);
		int remainder = c.get(Calendar.MINUTE) % minutes;
		c.add(Calendar.MINUTE, minutes-remainder);
		return c.getTime();
	}
	
	/**
	 * Compares the day-truncated date with today, tomorrow and yesterday. Any other day falls
	 * through to the "E d MMM" pattern in the default locale and zone.
	 */
	public static String formatSectionDate(Date date) {
        String s;
		Date dateWithoutTime = dateTimeToDate(date);
		Date today = dateTimeToDate(new Date());
        if (dateWithoutTime.equals(today)) {
        	s = "Today";
        } else {
        	Calendar c = Calendar.getInstance(); 
        	c.setTime(today); 
        	c.add(Calendar.DATE, 1);
        	if (dateWithoutTime.equals(c.getTime())) {
        		s = "Tomorrow";
        	} else {
        		c.setTime(today); 
        		c.add(Calendar.DATE, -1);
        		if (dateWithoutTime.equals(c.getTime())) {
        			s = "Yesterday";
        		} else {
                	s = MyDateUtils.formatDateTime(dateWithoutTime, "E d MMM", Locale.getDefault());
        		}
        	}
        }
        return s;
	}

	/**
	 * Pairs the display text with the instant at which it should be recomputed.
	 */
	public static class PostDate {
		public String text;
		public Date nextUpdateOn;
	}
	
	public static PostDate formatPostDate(Context context, Date date) {
		PostDate postDate = new PostDate();
		if (date == null) {
			// Long.MAX_VALUE means the text never needs refreshing.
			postDate.nextUpdateOn = new Date(Long.MAX_VALUE);
			postDate.text = "n/a";
			return postDate;
		}
		Date now = new Date();
		// A date in the future gives a negative count, which falls into "just now".
		long secondsElapsed = MyDateUtils.secsBetween(date, now);
		if (secondsElapsed < 5) {
			postDate.nextUpdateOn = MyDateUtils.addSecsToDate(now, 5);
			postDate.text = "just now";
			return postDate;
		}
		if (secondsElapsed < 60) {
			// For example, 42 s elapsed schedules the next update 18 s ahead, exactly when the
			// minutes bucket begins.
			postDate.nextUpdateOn = MyDateUtils.addSecsToDate(now, 60 - (int)secondsElapsed);
			postDate.text = String.format("%d seconds ago", secondsElapsed);
			return postDate;
		}
		if (secondsElapsed < 3600) {
			postDate.nextUpdateOn = MyDateUtils.addSecsToDate(now, 30);
			// %.0f rounds half up: 100 s gives 1.67, shown as "2 minutes ago", and is refreshed
			// every 30 s.
			postDate.text = String.format("%.0f minutes ago", secondsElapsed / 60.0);
			return postDate;
		}
		if (secondsElapsed < 86400) {
			postDate.nextUpdateOn = MyDateUtils.addSecsToDate(now, 1800);
			postDate.text = String.format("%.0f hours ago", secondsElapsed / 3600.0);
			return postDate;
		}
		// From one day onward, the text is absolute local date and time and does not change.
		postDate.nextUpdateOn = new Date(Long.MAX_VALUE);
		postDate.text = formatDateTimeLocal(context, date);
		return postDate;
	}
	
    public static long secsBetween(Date from, Date to) {
        long diffInMs = to.getTime()-from.getTime();
        // toSeconds truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
        return TimeUnit.MILLISECONDS.toSeconds(diffInMs);
    }
    
    public static int yearsBetween(Date first, Date last) {
        Calendar firstCal=Calendar.getInstance(Locale.US);
        firstCal.setTime(first);
        Calendar lastCal=Calendar.getInstance(Locale.US);
        lastCal.setTime(last);
        int diff = lastCal.get(Calendar.YEAR)-firstCal.get(Calendar.YEAR);
        // Subtracts one when last's month and day come before first's. For example, first at month
        // 5 day 15 and last ten years later at month 5 day 14 gives 10 - 1 = 9.
        if (firstCal.get(Calendar.MONTH) > lastCal.get(Calendar.MONTH) || (firstCal.get(Calendar.MONTH) == lastCal.get(Calendar.MONTH) && firstCal.get(Calendar.DATE) > lastCal.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public static String formatMessageDateTime(Context context, Date dateTime) {
    	Date today = MyDateUtils.dateTimeToDate(new Date());
    	Date date = MyDateUtils.dateTimeToDate(dateTime);
    	// A date on today's local day shows only its time; any other day shows the date and the
    	// time.
    	if (today.equals(date)) {
    		return MyDateUtils.formatTimeLocal(context, dateTime);
    	} else {
    		return MyDateUtils.formatDateTimeLocal(context, dateTime);
    	}
	}
}
