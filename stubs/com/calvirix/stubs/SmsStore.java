package com.calvirix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stands in for the phone's SMS store (the Telephony provider: content://sms, content://sms/inbox,
 * content://sms/sent and their rows content://sms/&lt;id&gt;). The messages live in a SQLite table
 * with the platform's columns; one thread per number (numbers compared with PHONE_NUMBERS_EQUAL).
 * Queries go through SQLiteQueryBuilder, so a selection that closes the WHERE clause to add a
 * GROUP BY works as on a phone.
 */
public class SmsStore extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
	public static final int TYPE_INBOX = 1;
	public static final int TYPE_SENT = 2;

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = database(getContext(), db -> db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, "
				+ "address TEXT, person INTEGER, date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER, error_code INTEGER DEFAULT 0)"));
		return true;
	}

	/** An in-memory database that create makes when it is first opened. */
	static SQLiteOpenHelper database(Context context, final Consumer<SQLiteDatabase> create) {
		return new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				create.accept(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The box a URI names: 1 for /inbox, 2 for /sent, 0 for all. */
	private static int box(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String first = segments.isEmpty() ? "" : segments.get(0);
		return first.equals("inbox") ? TYPE_INBOX : first.equals("sent") ? TYPE_SENT : 0;
	}

	/**
	 * A builder restricted to the URI's box and row; its arguments are put in front of the
	 * caller's, as the builder puts its own WHERE in front of the selection.
	 */
	static SQLiteQueryBuilder builder(String table, List<String> conditions, List<String> args, String[] selectionArgs) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		if (!conditions.isEmpty()) qb.appendWhere(TextUtils.join(" AND ", conditions));
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		return qb;
	}

	private SQLiteQueryBuilder builder(Uri uri, List<String> args, String[] selectionArgs) {
		List<String> conditions = new ArrayList<String>();
		if (box(uri) > 0) {
			conditions.add("type = ?");
			args.add(Integer.toString(box(uri)));
		}
		String last = uri.getLastPathSegment();
		if (last != null && TextUtils.isDigitsOnly(last)) {
			conditions.add("_id = ?");
			args.add(last);
		}
		return builder("sms", conditions, args, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		SQLiteQueryBuilder qb = builder(uri, args, selectionArgs);
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	/** A message goes to the box its URI names (read if not in the inbox) and to its number's thread. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		if (box(uri) > 0) values.put("type", box(uri));
		if (!Integer.valueOf(TYPE_INBOX).equals(values.getAsInteger("type"))) values.put("read", 1);
		// A message inserted without a date keeps a null date in this stub, unlike the platform's
		// SMS provider, which puts in the current time.
		SQLiteDatabase db = helper.getWritableDatabase();
		values.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms "
				+ "WHERE PHONE_NUMBERS_EQUAL(address, ?) LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
				new String[] { values.getAsString("address") }));
		Uri row = ContentUris.withAppendedId(CONTENT_URI, db.insertOrThrow("sms", null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		int count = builder(uri, args, selectionArgs).update(helper.getWritableDatabase(), values, selection, args.toArray(new String[0]));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		int count = builder(uri, args, selectionArgs).delete(helper.getWritableDatabase(), selection, args.toArray(new String[0]));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; the platform's SMS provider gives a MIME type for its URIs.
		return null;
	}
}
