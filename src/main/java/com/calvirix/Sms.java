/*
 * Models one text message and moves it between memory and the system SMS content provider. It
 * writes sent messages, deletes them, and builds lists for an all-threads view or for one
 * contact's conversation. saveAndSend first saves the row to get an id. It then records the object
 * in a static map keyed by that id and sends the text in parts. A shared broadcast receiver looks
 * the object up by the id carried in each part's result intent, saves any error, and removes the
 * entry once every part has reported. List loads run asynchronously through the activity's loader
 * manager and report through LoadListener.
 */
package com.calvirix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sms {
  /**
   * Page size for getSmsByContact; a result of exactly this many rows is reported as hasMore.
   */
  public static final int LIMIT_CONVERSATION = 20;
  /**
   * Page size for getAllSms, used the same way for its hasMore flag.
   */
  public static final int LIMIT_ALLSMS = 20;

  /**
   * Loader ids for the three chained steps of getAllSms.
   */
  private static final int LOADER_SMS_IDS = 1;
  private static final int LOADER_SMS_DATA = 2;
  private static final int LOADER_CONTACTS = 3;

  /**
   * Messages whose send is in progress, keyed by provider id and shared by saveAndSend, the
   * receiver and isSending.
   */
  private static Map<Long, Sms> sendingSms = new HashMap<Long, Sms>();
  /**
   * Stays null until the first send registers the receiver, so registration happens once per
   * process.
   */
  private static IntentFilter intentFilter = null;
  private static BroadcastReceiver sentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // saveAndSend puts the id into the intent; an id not in the map, such as the default 0, is
      // ignored.
      long id = intent.getLongExtra("smsId", 0);
      Sms sms = sendingSms.get(id);
      if (sms != null) {
        // Result codes above zero are treated as failures; Activity.RESULT_OK is -1, so a
        // successful part skips this.
        if (this.getResultCode() > 0) {
          sms.setError(this.getResultCode());
          sms.save(context);
          Logger.logW("Sms send error: error code = " + Integer.toString(this.getResultCode()));
          Toast.makeText(context, context.getResources().getString(R.string.sms_send_error), Toast.LENGTH_LONG).show();
        }
        // Each part reports its result. The entry is dropped with the last one, so a failure of
        // any part is saved.
        if (--sms.partsSending == 0) {
          sendingSms.remove(id);
        }
        // Sent after every part, success or not, carrying the contact's number.
        Intent intentUpdate = new Intent(Config.ACTION_SMS_SENTUPDATE);
        intentUpdate.putExtra("number", sms.getContact().getNumber());
        context.sendBroadcast(intentUpdate);
      }
    }
  };

  public interface LoadListener {
    public void onLoadFinished(List<Sms> lstSms, boolean hasMore);
  }

  private long id;
  public long getId() {
    return id;
  }
  public void setId(long value) {
    id = value;
  }

  private String number;
  public String getNumber() {
    return number;
  }
  public void setNumber(String value) {
    // A null address, such as from a provider row without one, is replaced by a placeholder so
    // later number handling never sees null.
    number = (value == null) ? "<unknown number>" : value;
  }

  private String text;
  public String getText() {
    return text;
  }
  public void setText(String value) {
    text = value;
  }

  private Date time;
  public Date getTime() {
    return time;
  }
  public void setTime(Date value) {
    time = value;
  }

  private boolean incoming;
  public boolean isIncoming() {
    return incoming;
  }
  public void setIncoming(boolean value) {
    incoming = value;
  }

  private long contactId;
  public long getContactId() {
    return contactId;
  }
  public void setContactId(long value) {
    contactId = value;
  }

  private Contact contact;
  public Contact getContact() {
    return contact;
  }
  public void setContact(Contact value) {
    contact = value;
  }

  private boolean unread;
  public boolean isUnread() {
    return unread;
  }
  public void setUnread(boolean value) {
    unread = value;
  }

  public void loadContact(Context context) {
    // Replaces any existing contact with one looked up by the stored number.
    contact = Contact.createByNumber(context, number);
  }

  private int error = 0;
  public int getError() {
    return error;
  }
  public void setError(int value) {
    error = value;
  }

  /** Parts of the send whose result has not come yet. */
  private int partsSending = 0;

  /**
   * Falls back to the raw number when there is no contact or its name is null or empty.
   */
  public String getDisplayName() {
    if (contact != null && contact.getName() != null && !contact.getName().equals(""))
      return contact.getName();
    else
      return number;
  }

  public boolean isSending() {
    // True from the registration in saveAndSend until the last part result arrives, or until a
    // failed send removes the entry.
    return sendingSms.containsKey(id);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Sms) {
      Sms newSms = (Sms)o;
      // Compares text, direction, contact and time, not the id; the other message's text, contact
      // and time must be non-null.
      return (newSms.getText().equals(text) && newSms.isIncoming() == isIncoming() && newSms.getContact().equals(contact) && newSms.getTime().equals(time));
    } else {
      return false;
    }
  }

  /**
   * Validates the text and number, saves the row so it has an id, then hands the parts to
   * SmsManager. Returns false on any failure; if a row id exists by then, the entry is removed
   * from the map and the row is deleted, so a failed send leaves no sent entry.
   */
  public boolean saveAndSend(Context context) {
    try {
      if (text == null || text.trim().equals("")) throw new Exception("Text is empty!");
      // The number checked and sent to is the contact's, not the number field.
      if (!PhoneNumberUtils.isWellFormedSmsAddress(contact.getNumber())) throw new Exception("Number is not well formed!");
      // Saving first gives the row id that the result intent and the map both depend on.
      if (!save(context.getApplicationContext())) throw new Exception("Save error!");

      Intent intent = new Intent(Config.ACTION_SMS_SENT);
      intent.putExtra("smsId", id);
      // The application context is used so the pending intent and the receiver registration are
      // not tied to the calling activity. The id as request code keeps each message's intent apart.
      PendingIntent sentIntent = PendingIntent.getBroadcast(context.getApplicationContext(), (int) id, intent, 0);

      // divideMessage splits the text into parts that fit one message each; a short text gives one
      // part, so partsSending becomes 1.
      ArrayList<String> parts = SmsManager.getDefault().divideMessage(text);
      ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>(parts.size());
      // The same pending intent is passed once for every part, and fires once for each.
      for (int i = 0; i < parts.size(); i++) intents.add(sentIntent);
      partsSending = parts.size();

      // Put in the map before sending so a result arriving quickly still finds the entry.
      sendingSms.put(id, this);
      if (intentFilter == null) {
        intentFilter = new IntentFilter();
        intentFilter.addAction(Config.ACTION_SMS_SENT);
        context.getApplicationContext().registerReceiver(sentReceiver, intentFilter);
      }

      // No delivery intents are passed; only sent results are tracked.
      SmsManager.getDefault().sendMultipartTextMessage(contact.getNumber(), null, parts, intents, null);
      return true;
    } catch (Exception e) {
      Logger.logW("SMS send error: " + e.getClass().getName() + ": " + e.getMessage());
      // An id of zero or less means save never produced a row, so there is nothing to remove.
      if (id > 0) {
        sendingSms.remove(id);
        delete(context.getApplicationContext());
      }
      return false;
    }
  }

  /**
   * Writes address, body, date and error code to the sent box. An id of zero or less inserts a new
   * row and takes the id from the returned URI; otherwise the existing row is updated by id.
   * Returns false if anything throws, including on a null time or contact.
   */
  public boolean save(Context context) {
    boolean ret = true;
    try {
      ContentResolver contentResolver = context.getContentResolver();
      Calendar c = Calendar.getInstance();
      // Calendar only turns the Date into epoch milliseconds for the DATE column.
      c.setTime(this.time);
      ContentValues contentValues = new ContentValues();
      contentValues.put(android.provider.Telephony.TextBasedSmsColumns.ADDRESS, this.contact.getNumber());
      contentValues.put(android.provider.Telephony.TextBasedSmsColumns.BODY, this.text);
      contentValues.put(android.provider.Telephony.TextBasedSmsColumns.DATE, c.getTimeInMillis());
      contentValues.put("error_code", this.error);
      if (this.id <= 0) {
        Uri smsUri = contentResolver.insert(Uri.parse("content://sms/sent"), contentValues);
        this.id = ContentUris.parseId(smsUri);
      } else {
        contentResolver.update(Uri.parse("content://sms/sent"), contentValues, "_id = ?", new String[]{ Long.toString(this.id) });
      }
    } catch (Exception e) {
      Logger.logW("SMS save error: " + e.getMessage());
      ret = false;
    }
    return ret;
  }

  /**
   * Removes the row with this id from the whole SMS provider, not only the sent box; returns false
   * if the call throws.
   */
  public boolean delete(Context context) {
    boolean ret = true;
    try {
      context.getContentResolver().delete(Uri.parse("content://sms"), "_id = ?", new String[] { Long.toString(id) });
    } catch (Exception e) {
      Logger.logW("SMS delete error: " + e.getMessage());
      ret = false;
    }
    return ret;
  }

  /**
   * Loads the newest message of each thread older than maxDate, newest first, up to LIMIT_ALLSMS,
   * then attaches matching contacts. The listener is called once, or with an empty list and
   * hasMore false when there are no threads.
   */
  public static void getAllSms(final FragmentActivity activity, final Date maxDate, final LoadListener listener) {
    final List<String> listIds = new ArrayList<String>();
    final List<Sms> lstSms = new ArrayList<Sms>();
    final PhoneNumberMap<Sms> phoneNumberMap = new PhoneNumberMap<Sms>();
    final LoaderManager lm = activity.getSupportLoaderManager();
    // One callback drives the chain: latest id per thread -> sms data -> matching contacts
    lm.restartLoader(LOADER_SMS_IDS, null, new LoaderManager.LoaderCallbacks<Cursor>() {
      @Override
      public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
          // One row per thread, holding the thread's largest _id and its thread_id.
          case LOADER_SMS_IDS:
            // selection closes the WHERE parenthesis to append a GROUP BY
            return new CursorLoader(
              activity,
              Uri.parse("content://sms/"),
              new String[] {"MAX(_id) as _id, thread_id "},
              "1 = 1) GROUP BY (thread_id",
              null,
              "date desc");
          case LOADER_SMS_DATA: {
            // Builds a comma list of the ids from step one; for example ids 5, 9 and 12 give
            // "5,9,12". It is never empty here, because an empty step one ends the chain.
            String ids = "";
            for (int j = 0; j < listIds.size(); j++) {
              if (ids.equals(""))
                ids = listIds.get(j);
              else
                ids += "," + listIds.get(j);
            }

            // The sort order carries a LIMIT, so at most LIMIT_ALLSMS rows older than maxDate come
            // back; passing an older maxDate pages further back.
            return new CursorLoader(
              activity,
              Uri.parse("content://sms/"),
              null,
              "_id IN (" + ids + ") AND Date < ?",
              new String[] { Long.toString(maxDate.getTime()) },
              "date desc LIMIT " + Integer.toString(LIMIT_ALLSMS));
          }
          case LOADER_CONTACTS: {
            // One PHONE_NUMBERS_EQUAL clause per message joined with OR, each number quoted by
            // sqlEscapeString.
            String strWhere = "";
            for (int j = 0; j < lstSms.size(); j++) {
              String strNumber = "PHONE_NUMBERS_EQUAL(data1, " + DatabaseUtils.sqlEscapeString(lstSms.get(j).getNumber()) + ")";
              if (strWhere.equals("")) strWhere = strNumber;
              else strWhere += " OR " + strNumber;
            }

            return new CursorLoader(
              activity,
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
              null,
              strWhere,
              null,
              null);
          }
          default:
            return null;
        }
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
          case LOADER_SMS_IDS:
            // Each cursor row gives one id, read as text for the IN list of the next step.
            listIds.clear();
            if (cursor.moveToFirst()) {
              for (int i = 0; i < cursor.getCount(); i++) {
                listIds.add(cursor.getString(0));
                cursor.moveToNext();
              }
            }

            // No threads means nothing to load, so the chain ends here with hasMore false.
            if (listIds.size() == 0) {
              if (listener != null) listener.onLoadFinished(lstSms, false);
            } else {
              lm.restartLoader(LOADER_SMS_DATA, null, this);
            }
            break;
          case LOADER_SMS_DATA:
            lstSms.clear();
            if (cursor.moveToFirst()) {
              for (int i = 0; i < cursor.getCount(); i++) {
                Sms objSms = createSmsFromCursor(activity, cursor);

                // A contact named by the number itself, so each message has a contact even when no
                // match is found later.
                Contact contact = new Contact(0, objSms.getNumber(), objSms.getNumber());
                objSms.setContact(contact);
                lstSms.add(objSms);
                // Indexes the message by number so the contacts step can find it.
                phoneNumberMap.put(objSms.getNumber(), objSms);

                cursor.moveToNext();
              }
            }

            lm.restartLoader(LOADER_CONTACTS, null, this);
            break;
          case LOADER_CONTACTS:
            if (cursor.moveToFirst()) {
              for (int i = 0; i < cursor.getCount(); i++) {
                long lContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String strNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String strPhotoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                Uri photoUri = null;
                // A photo URI is looked up only when the contact row has a photo id.
                if (strPhotoId != null) photoUri = Contact.getPhotoUriById(activity, lContactId);

                Contact contact = new Contact(lContactId,
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                    strNumber,
                    cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)),
                    photoUri);

                // Contact rows are matched back to messages through the number map; a row with no
                // matching message is skipped.
                Sms objSms = phoneNumberMap.get(strNumber);
                if (objSms != null) objSms.setContact(contact);
                cursor.moveToNext();
              }
            }

            // hasMore is true only when the page came back full, e.g. 20 rows of 20.
            if (listener != null) listener.onLoadFinished(lstSms, lstSms.size() == LIMIT_ALLSMS);
            break;
          default:
            break;
        }
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the shared lists when the loaders are reset.
        lstSms.clear();
        listIds.clear();
      }
    });
  }

  /**
   * Reads the row at the cursor's current position into a new Sms; the context is not used.
   */
  private static Sms createSmsFromCursor(Context context, Cursor c) {
    Sms objSms = new Sms();
    objSms.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
    objSms.setNumber(c.getString(c.getColumnIndexOrThrow("address")));
    objSms.setContactId(c.getLong(c.getColumnIndexOrThrow("person")));
    objSms.setText(c.getString(c.getColumnIndexOrThrow("body")));
    // A read value of "0" marks the row unread.
    objSms.setUnread(c.getString(c.getColumnIndex("read")).equals("0"));
    objSms.setError(c.getInt(c.getColumnIndex("error_code")));

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("date")));
    objSms.setTime(calendar.getTime());

    // Any type containing the digit 1 counts as incoming; the inbox type is 1.
    if (c.getString(c.getColumnIndexOrThrow("type")).contains("1")) {
      objSms.setIncoming(true);
    } else {
      objSms.setIncoming(false);
    }

    return objSms;
  }

  /**
   * Loads up to LIMIT_CONVERSATION messages with one contact's number that are older than maxDate,
   * and returns them oldest first. The loader id is the contact's hash code.
   */
  public static void getSmsByContact(final FragmentActivity activity, final Contact contact, final Date maxDate, final LoadListener listener) {
    final LoaderManager lm = activity.getSupportLoaderManager();
    lm.restartLoader(contact.hashCode(), null, new LoaderManager.LoaderCallbacks<Cursor>() {
      @Override
      public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(
            activity,
            Uri.parse("content://sms/"),
            null,
            "PHONE_NUMBERS_EQUAL(address, ?) AND Date < ?",
            new String[] { contact.getNumber(), Long.toString(maxDate.getTime()) },
            "date desc LIMIT " + Integer.toString(LIMIT_CONVERSATION));
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Sms> lstSms = new ArrayList<Sms>();
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
          for (int i = 0; i < count; i++) {
            Sms objSms = createSmsFromCursor(activity, cursor);
            // The cursor is newest first, so inserting at the front reverses it: rows at times 3,
            // 2, 1 end as 1, 2, 3.
            lstSms.add(0, objSms);
            objSms.setContact(contact);
            cursor.moveToNext();
          }
        }
        if (listener != null) listener.onLoadFinished(lstSms, lstSms.size() == Sms.LIMIT_CONVERSATION);

        // Destroying the loader after one delivery stops it from delivering again when the data
        // changes.
        lm.destroyLoader(contact.hashCode());
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {

      }
    });
  }

  /**
   * Counts unread messages from the contact's number with a COUNT(*) projection; returns 0 when
   * the cursor has no row, and closes the cursor.
   */
  public static int getUnreadSmsCountByContact(Context context, Contact contact) {
    int ret = 0;
    Uri smsUri = Uri.parse("content://sms/");
    ContentResolver cr = context.getContentResolver();
    Cursor c = cr.query(smsUri, new String[]{"COUNT(*)"}, "PHONE_NUMBERS_EQUAL(address, ?) AND read = ?", new String[]{contact.getNumber(), "0"}, "date asc");
    if (c.moveToFirst()) {
      ret = c.getInt(0);
    }
    c.close();
    return ret;
  }

  /**
   * Marks the contact's unread inbox messages read; messages in other boxes are left unchanged.
   */
  public static void updateAllAsReadByContact(Context context, Contact contact) {
    ContentValues values = new ContentValues();
    values.put("read", true);
    context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "PHONE_NUMBERS_EQUAL(address, ?) AND read = ?", new String[]{contact.getNumber(), "0"});
  }

  /**
   * Deletes every message whose address matches the number under PHONE_NUMBERS_EQUAL; returns
   * false if the call throws.
   */
  public static boolean deleteConversation(Context context, String number) {
    boolean ret = true;
    try {
      context.getContentResolver().delete(Uri.parse("content://sms"), "PHONE_NUMBERS_EQUAL(address, ?)", new String[]{number});
    } catch (Exception e) {
      Logger.logW("Conversation delete error: " + e.getMessage());
      ret = false;
    }
    return ret;
  }
}
