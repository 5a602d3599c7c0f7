/*
 * Models one phone number of a contact and loads contacts from the contacts and SMS content
 * providers. Static factories query a provider cursor, build Contact objects from the first or
 * every row, attach a photo URI only when the row has a photo id, and close the cursor. A number
 * with no matching contact still produces a Contact whose name is the number itself. Photos are
 * drawn into image views through one lazily created, process-wide ImageLoader shared by all
 * instances.
 */
package com.calvirix;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class Contact {

	/**
	 * App-level type codes read by getTypeAsString; any other value is shown as the other type.
	 */
	public static final int TYPE_WORK = 0;
	public static final int TYPE_HOME = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_OTHER = 3;
	
	private long id;
	private String name;
	private String number;
	private int type;
	/**
	 * Null when the contact has no photo, in which case displayPhoto shows the default avatar.
	 */
	private Uri photoUri;

    /**
     * Shared by every Contact and set up on first use in getImageLoader.
     */
    private static ImageLoader imageLoader;
		
	public Contact(long id, String name, String number, int type, Uri photoUri) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.type = type;
		this.photoUri = photoUri;
	}

	public Contact(long id, String name, String number, int type) {
        this(id, name, number, type, null);
	 }

    /**
     * Numbers without a known type default to TYPE_OTHER and no photo.
     */
    public Contact(long id, String name, String number) {
        this(id, name, number, TYPE_OTHER, null);
    }

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}

    public String getTypeAsString(Context context) {
        String typeString;
        switch (type) {
            case TYPE_WORK:
                typeString = context.getResources().getString(R.string.work);
                break;

            case TYPE_HOME:
                typeString = context.getResources().getString(R.string.home);
                break;

            case TYPE_MOBILE:
                typeString = context.getResources().getString(R.string.mobile);
                break;

            default:
                typeString = context.getResources().getString(R.string.other);
                break;
        }
        return typeString;
    }

    /**
     * Creates and initializes the singleton loader with its default configuration on the first
     * call only; later calls reuse it and ignore the context.
     */
    private static ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        return imageLoader;
    }

    public static Uri getPhotoUriById(Context context, long id) {
        Uri contactUri = null;
        // Ids of zero or below yield null, so a placeholder contact with id 0 gets no photo URI.
        // For id 42 the result is the contacts URI for 42 followed by the photo directory.
        if (id > 0) {
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            if (photoUri != null) {
                return photoUri;
            }
        }
        return null;
    }

    public void displayPhoto(ImageView iv) {
        if (iv != null) {
            if (photoUri != null) {
                // The avatar stub is shown while the image loads, and the loaded image is cached
                // in memory and on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory()
                        .cacheOnDisc()
                        .showStubImage(R.drawable.avatar)
                        .build();
                getImageLoader(iv.getContext()).displayImage(photoUri.toString(), iv, options);
            } else {
                iv.setImageResource(R.drawable.avatar);
            }
        }
    }

    /**
     * Two contacts are equal when their numbers match under PhoneNumberUtils.compare, which
     * tolerates formatting differences; id, name, type and photo are ignored. A contact with a
     * null number equals only another with a null number.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Contact other = (Contact) obj;
        if (this.number == null) {
            if (other.number != null) return false;
        } else if (!PhoneNumberUtils.compare(this.number, other.number)) return false;

        return true;
    }

    public static Contact createByNumber(Context context, String number) {
        // Starts as a placeholder with id 0 and the raw number as both name and number, which is
        // returned unchanged when the lookup finds nothing.
        Contact contact = new Contact(0L, number, number);
        Uri uriContact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] columns = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.PHOTO_ID
        };
        Cursor cur = context.getContentResolver().query(uriContact, columns, null, null, null);
        // Only the first matching row is used, and its stored number replaces the one passed in.
        if (cur != null && cur.moveToFirst()) {
            contact.id = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
            contact.name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            contact.number = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
            String photoId = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
            if (photoId != null) {
                contact.photoUri = getPhotoUriById(context, contact.id);
            }
        }
        if (cur != null) cur.close();
        return contact;
    }

    public static void getAllContacts(Context context, List<Contact> contacts, List<Contact> favorites) {
        // Both lists belong to the caller and are cleared and refilled in place.
        contacts.clear();
        favorites.clear();

        List<String> favoriteNumbers = Config.getFavoriteContactNumbers(context);
        // One row per phone number, sorted by display name, so a person with two numbers yields
        // two Contact objects.
        Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID
                },
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cur != null && cur.moveToFirst()) {
            for (int i = 0; i < cur.getCount(); i++) {
                Contact contact = new Contact(
                        cur.getLong(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)),
                        cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                        cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
                        cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                String photoId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                if (photoId != null) {
                    contact.photoUri = getPhotoUriById(context, contact.id);
                }
                contacts.add(contact);
                // Favorites are matched by exact string equality with the saved numbers, not by
                // Contact.equals, so a number saved in another format does not match.
                if (favoriteNumbers.contains(contact.getNumber())) {
                    favorites.add(contact);
                }
                cur.moveToNext();
            }
        }
        if (cur != null) cur.close();
    }

    public static Contact getLastConversationContact(Context context) {
        Contact contact = null;
        // The sort order carries LIMIT 1 so only the newest message's address is read; with no
        // messages the method returns null.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] {"address"}, null, null, "date desc LIMIT 1");
        if (c.moveToFirst()) {
            String number = c.getString(c.getColumnIndexOrThrow("address"));
            contact = Contact.createByNumber(context, number);
        }
        c.close();
        return contact;
    }

    public static List<Contact> getMostUsedContacts(Context context, int limit) {
        List<Contact> contacts = new ArrayList<Contact>();
        // The selection closes the WHERE clause early to group sent messages by thread
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/sent"),
                    new String[] { "MAX(address) address", "COUNT(*) smscount", "MAX(date) maxdate" },
                    "1 = 1) GROUP BY (thread_id", null,
                    "smscount DESC, maxdate DESC LIMIT " + Integer.toString(limit));
        // Each row is one thread of sent messages with its count and latest date, ordered by count
        // then recency; for limit 3 the sort clause ends in LIMIT 3.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                String number = c.getString(c.getColumnIndexOrThrow("address"));
                // Each address is resolved through createByNumber, so numbers not in the contacts
                // appear with the number as the name.
                Contact contact = Contact.createByNumber(context, number);
                contacts.add(contact);
                c.moveToNext();
            }
        }
        c.close();
        return contacts;
    }

    @TargetApi(14)
    public static Contact getOwner(Context context) {
        String me = context.getResources().getString(R.string.me);
        // The localized "me" string serves as both name and number; the profile lookup below may
        // replace the id, name and photo but not the number.
        Contact owner = new Contact(0L, me, me);
        // The profile provider exists from API 14 on; on older devices the default owner is
        // returned as is.
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                Uri uriOwner = ContactsContract.Profile.CONTENT_URI;
                Cursor cur = context.getContentResolver().query(uriOwner, null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    owner.id = cur.getLong(cur.getColumnIndex(ContactsContract.Profile._ID));
                    owner.name = cur.getString(cur.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    String photoId = cur.getString(cur.getColumnIndex(ContactsContract.Profile.PHOTO_ID));
                    if (photoId != null) {
                        owner.photoUri = getPhotoUriById(context, owner.id);
                    }
                }
                if (cur != null) cur.close();
            } catch (Exception e) {
                // A failure is logged, with an empty message when the exception has none, and the
                // default owner is returned.
                String msg = "";
                if (e.getMessage() != null) msg = e.getMessage();
                Logger.logE("Cannot get owner info: " + msg);
            }
        }
        return owner;
    }
}
