/*
 * Reads and writes app settings kept in the default SharedPreferences, and holds shared intent
 * action strings and setting values. Getters read a key and fall back to a resource color or a
 * fixed default, so an unset key yields a usable value. Favorite contacts are stored as one
 * semicolon-joined string of numbers, written by saveFavoriteContactNumbers and split back by
 * getFavoriteContactNumbers. The store helpers build a URI from a package name and start a view
 * intent from the given context.
 */
package com.calvirix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/*
 * Class containing general stored application data and settings.
 */
public class Config {

    public static final String ACTION_DETAIL_OPENED = "com.calvirix.DETAIL_OPENED";
    public static final String ACTION_DETAIL_CLOSED = "com.calvirix.DETAIL_CLOSED";
    public static final String ACTION_DETAIL_CLOSE = "com.calvirix.DETAIL_CLOSE";
    public static final String ACTION_DETAIL_UPDATE = "com.calvirix.DETAIL_UPDATE";

    public static final String ACTION_SMS_OPENED = "com.calvirix.SMS_OPENED";
    public static final String ACTION_SMS_SENT = "com.calvirix.SMS_SENT";
    /**
     * Matches the platform broadcast action for an incoming SMS, unlike the app-specific actions
     * around it.
     */
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_SMS_SENTUPDATE = "com.calvirix.SMS_SENTUPDATE";

    public static final String ACTION_NOTIFICATION_ICON = "com.calvirix.NOTIFICATION_ICON";

    public static final String ADMOB_ID = "YOUR_ADMOB_ID";

    /**
     * Values stored under notification_icon_action; START_NEW is what the getter returns when
     * nothing is saved.
     */
    public static final String SETTING_START_NEW_CONVERSATION = "START_NEW";
    public static final String SETTING_OPEN_LAST_CONVERSATION = "OPEN_LAST";

    /**
     * Values stored under favorites_type; MOST_USED is the default when nothing is saved.
     */
    public static final String SETTING_MOST_USED_CONTACTS = "MOST_USED";
    public static final String SETTING_USER_DEFINED_CONTACTS = "USER_DEFINED";

    /**
     * Gets color for sent messages.
     *
     * @param context Current context.
     * @return Color.
     */
    public static int getSentColor(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the sent_sms_default resource color, the same value restoreDefaultColors
        // writes.
        return sharedPref.getInt("sent_sms_color", context.getResources().getColor(R.color.sent_sms_default));
    }

    /**
     * Gets color for received messages.
     *
     * @param context Current context.
     * @return Color.
     */
    public static int getReceivedColor(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("received_sms_color", context.getResources().getColor(R.color.received_sms_default));
    }

    /**
     * Resets the preferences for sent and received messages colors to the defaults.
     *
     * @param context Current context.
     */
    public static void restoreDefaultColors(Context context) {
        // Both keys are written in one editor and committed synchronously, so the getters return
        // the resource defaults as soon as this returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("sent_sms_color", context.getResources().getColor(R.color.sent_sms_default));
        editor.putInt("received_sms_color", context.getResources().getColor(R.color.received_sms_default));
        editor.commit();
    }

    /**
     * Gets action to perform on clicking the notification icon.
     */
    public static String getNotificationIconAction(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("notification_icon_action", SETTING_START_NEW_CONVERSATION);
    }

    /**
     * Gets the kind of contacts shown as favorites.
     */
    public static String getFavoritesType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("favorites_type", SETTING_MOST_USED_CONTACTS);
    }

    /**
     * Gets number of most used contacts to show in the favorites bar.
     *
     * @return Number of most used contacts to show.
     */
    public static Integer getMostUsedCount(Context context) {
        // The count is saved as a string; a missing key yields "3", and a value that fails to
        // parse, such as "abc", also falls back to 3.
        String strCount = PreferenceManager.getDefaultSharedPreferences(context).getString("most_used_count", "3");
        Integer count;
        try {
            count = Integer.parseInt(strCount);
        } catch (Exception ex) {
            count = 3;
        }
        return count;
    }

    public static void saveFavoriteContactNumbers(Context context, List<Contact> favorites) {
        // Each number is followed by a separator, so two contacts with numbers 123 and 456 are
        // saved as "123;456;".
        String contacts = "";
        for (Contact c : favorites) {
            contacts += c.getNumber() + ";";
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("favorite_contacts", contacts);
        editor.commit();
    }

    public static List<String> getFavoriteContactNumbers(Context context) {
        String contacts = PreferenceManager.getDefaultSharedPreferences(context).getString("favorite_contacts", "");
        // Splitting drops the trailing empty entry, so "123;456;" gives [123, 456], while an empty
        // stored string gives a list holding one empty string. Arrays.asList returns a fixed-size
        // list, so callers cannot add or remove items.
        String[] strContacts = contacts.split(";");
        return Arrays.asList(strContacts);
    }

    public static boolean isLiteVersion(Context context) {
        // The result depends only on the lowercased package name containing this prefix.
        return context.getPackageName().toLowerCase().contains("com.calvirix.l");
    }

    private static void openInMarket(Context context, String packageName) {
        String url = "market://details?id=%s";
        // When MyUtils reports an emulator, a web store URL is used instead of the market scheme;
        // %s is replaced by the package name.
        if (MyUtils.isEmulatorRunning()) url = "https://play.google.com/store/apps/details?id=%s";
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(url, packageName)));
        context.startActivity(browserIntent);
    }

    public static void openAppInMarket(Context context) {
        openInMarket(context, context.getPackageName());
    }

    public static void openAppFullInMarket(Context context) {
        // Opens the store page for a fixed package id rather than the running one.
        openInMarket(context, "com.calvirix.full");
    }

    public static void sendResponseMail(Context context) {
        // Opens a fixed feedback web page through a view intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feedback.example/community"));
        context.startActivity(browserIntent);
    }

}
