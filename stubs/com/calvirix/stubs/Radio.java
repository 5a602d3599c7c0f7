package com.calvirix.stubs;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stands in for the phone's radio: an incoming SMS is stored in the inbox of the SMS store, then
 * announced with the SMS_RECEIVED broadcast carrying its GSM SMS-DELIVER PDUs (3GPP TS 23.040),
 * sent with the BROADCAST_SMS permission; a send's result goes to the sent PendingIntents that
 * the app handed to SmsManager.
 */
public class Radio {
	/** UCS2 characters in one PDU, and in each part of a longer text (6 octets go to the header). */
	private static final int SINGLE = 70, PART = 67;

	/** Delivers the text from the number (kept as the network gives it: digits, '+' in front if given) at the time. */
	public static void deliver(Context context, String number, String text, long timeMillis) {
		String address = (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", "");
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", text);
		values.put("date", timeMillis);
		values.put("read", 0);
		context.getContentResolver().insert(SmsStore.CONTENT_URI.buildUpon().appendPath("inbox").build(), values);

		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", pdus(address, text, timeMillis));
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent, android.Manifest.permission.BROADCAST_SMS);
	}

	/** SMS-DELIVER PDUs: no SMSC, the sender's number, UCS2 text, the time as its SCTS (UTC). */
	static Object[] pdus(String address, String text, long timeMillis) {
		String digits = address.replace("+", "");
		byte[] bcd = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) bcd[i / 2] |= (digits.charAt(i) - '0') << (i % 2 * 4);
		if (digits.length() % 2 == 1) bcd[bcd.length - 1] |= 0xF0;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(timeMillis);
		int[] scts = { utc.get(Calendar.YEAR) % 100, utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), 0 };

		int parts = text.length() <= SINGLE ? 1 : (text.length() + PART - 1) / PART;
		Object[] pdus = new Object[parts];
		for (int p = 0; p < parts; p++) {
			byte[] ud = (parts == 1 ? text : text.substring(p * PART, Math.min(text.length(), (p + 1) * PART))).getBytes(StandardCharsets.UTF_16BE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			// SMS-DELIVER, no more messages to send, user data header when in parts
			out.write(parts == 1 ? 0x04 : 0x44);
			out.write(digits.length());
			out.write(address.startsWith("+") ? 0x91 : 0x81);
			out.write(bcd, 0, bcd.length);
			out.write(0);
			out.write(0x08);
			for (int v : scts) out.write(v % 10 << 4 | v / 10);
			if (parts == 1) {
				out.write(ud.length);
			} else {
				// concatenation header: reference (from the time), count, sequence number
				out.write(ud.length + 6);
				out.write(new byte[] { 5, 0, 3, (byte) timeMillis, (byte) parts, (byte) (p + 1) }, 0, 6);
			}
			out.write(ud, 0, ud.length);
			pdus[p] = out.toByteArray();
		}
		return pdus;
	}

	/** Fires the sent PendingIntent of each part with the result code (Activity.RESULT_OK or an SmsManager error). */
	public static void reportSent(Context context, List<PendingIntent> sentIntents, int resultCode) {
		for (PendingIntent sentIntent : sentIntents) {
			try {
				sentIntent.send(context, resultCode, null);
			} catch (PendingIntent.CanceledException e) {
				// a cancelled intent reports nothing
			}
		}
	}
}
