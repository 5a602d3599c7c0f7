package com.calvirix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts (ContactsContract, authority com.android.contacts): phone
 * lookup (phone_lookup/&lt;number&gt;, numbers compared with PHONE_NUMBERS_EQUAL), the phone numbers
 * (data/phones), the owner's profile (profile) and a contact's photo (contacts/&lt;id&gt;/photo and
 * the display_photo below it). One number a contact, in a SQLite table filled from contacts.txt
 * beside this class; an insert into data/phones adds a contact.
 */
public class ContactStore extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = SmsStore.database(getContext(), db -> {
			db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, data2 INTEGER, "
					+ "photo TEXT, profile INTEGER DEFAULT 0)");
			db.execSQL("CREATE VIEW data AS SELECT _id, _id AS contact_id, display_name, data1, data1 AS number, data2, "
					+ "CASE WHEN photo IS NULL THEN NULL ELSE _id END AS photo_id, profile FROM contact");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(ContactStore.class.getResourceAsStream("contacts.txt"), "UTF-8"))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (line.trim().isEmpty() || line.startsWith("#")) continue;
					String[] fields = line.split("\\|", -1);
					ContentValues values = new ContentValues();
					values.put("display_name", fields[0]);
					values.put("data1", fields[1].isEmpty() ? null : fields[1]);
					values.put("data2", Integer.parseInt(fields[2]));
					values.put("photo", fields[3].isEmpty() ? null : fields[3]);
					values.put("profile", fields[1].isEmpty());
					db.insertOrThrow("contact", null, values);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		List<String> conditions = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		if (path.equals("profile")) {
			conditions.add("profile = 1");
		} else if (path.equals("data") || path.equals("phone_lookup")) {
			conditions.add("profile = 0");
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (path.equals("phone_lookup")) {
			conditions.add("PHONE_NUMBERS_EQUAL(data1, ?)");
			args.add(uri.getLastPathSegment());
		}
		Cursor c = SmsStore.builder("data", conditions, args, selectionArgs)
				.query(helper.getReadableDatabase(), projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** Adds a contact from display_name, data1 (the number) and data2 (the type). */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any URI inserts straight into the one table in this stub, unlike the platform's contacts
		// provider, where a data row needs a raw contact and a mimetype.
		long id = helper.getWritableDatabase().insertOrThrow("contact", null, values);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		String photo = null;
		if (segments.size() >= 3 && segments.get(0).equals("contacts") && uri.getLastPathSegment().endsWith("photo")) {
			photo = DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "SELECT MAX(photo) FROM contact WHERE _id = ?",
					new String[] { segments.get(1) });
		}
		if (photo == null) throw new FileNotFoundException("No photo at " + uri);
		File file = new File(getContext().getCacheDir(), photo);
		try (InputStream in = ContactStore.class.getResourceAsStream(photo)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates always throw in this stub, unlike the platform's contacts provider, which
		// updates its rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes always throw here, unlike the platform's contacts provider.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub; the platform's contacts provider gives a MIME type for each
		// URI it knows.
		return null;
	}
}
