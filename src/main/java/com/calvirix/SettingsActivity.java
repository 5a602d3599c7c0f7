/*
 * Builds the settings screen from R.xml.preferences and attaches its listeners. In the lite
 * version it removes the color, restore, notification-action, favorites-type and most-used-count
 * entries; in the full version it removes the full_version entry instead. init holds all of the
 * setup, and it runs again after colors are restored so the screen shows the reset values.
 */
package com.calvirix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity {
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        init();
        
    }
    
    /**
     * Every key looked up here must exist in R.xml.preferences, because each result is used
     * without a null check.
     */
    public void init() {
        addPreferencesFromResource(R.xml.preferences);

        Preference pref = getPreferenceManager().findPreference("received_sms_color"); //$NON-NLS-1$
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(pref);
        }
        
        pref = getPreferenceManager().findPreference("sent_sms_color"); //$NON-NLS-1$
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(pref);
        }

        
        RestoreColorsDialogPreference restorePref = ((RestoreColorsDialogPreference)getPreferenceManager().findPreference("restore_colors"));
        restorePref.setEnabled(!Config.isLiteVersion(this));
        restorePref.setListener(new RestoreColorsDialogPreference.OnRestoreListener() {
			
			@Override
			public void onRestore() {
				// Clearing the screen first lets init build a fresh set of preferences that read
				// the restored values, instead of adding them next to the old ones.
				SettingsActivity.this.setPreferenceScreen(null);
		        init();
			}
		});
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(restorePref);
        }

        ListPreference listPref = (ListPreference)getPreferenceManager().findPreference("notification_icon_action");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Reposts the notification at once under MainService.NOTIFICATION_ID, replacing
				// the one shown. Returning true lets the new value be saved.
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = MainService.createNotification(SettingsActivity.this, (String)newValue);
				nm.notify(MainService.NOTIFICATION_ID, notification);
				return true;
			}
		});
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(listPref);
        }

        listPref = (ListPreference)getPreferenceManager().findPreference("favorites_type");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is not stored yet when this runs, so it is passed in directly
				// rather than read back from Config.
				enableMostUsedCount((String)newValue);
				return true;
			}
		});
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(listPref);
        }

        pref = getPreferenceManager().findPreference("most_used_count");
        // Sets the starting enabled state from the saved setting.
        enableMostUsedCount(Config.getFavoritesType(this));
        if (Config.isLiteVersion(this)) {
        	getPreferenceScreen().removePreference(pref);
        }

        
        pref = getPreferenceManager().findPreference("rate");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Config.openAppInMarket(SettingsActivity.this);
				// Returning false leaves any default click handling in place after the store
				// opens.
				return false;
			}
		});

        pref = getPreferenceManager().findPreference("full_version");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Config.openAppFullInMarket(SettingsActivity.this);
				return false;
			}
		});
        if (!Config.isLiteVersion(this)) {
        	// full_version sits inside the about_group subscreen, so it has to be removed from
        	// there rather than from the root screen.
        	PreferenceScreen subscreen = (PreferenceScreen)getPreferenceManager().findPreference("about_group");
        	subscreen.removePreference(pref);
        }

        pref = getPreferenceManager().findPreference("bugs_and_ideas");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Config.sendResponseMail(SettingsActivity.this);
                return false;
            }
        });

        
    }

    
    private void enableMostUsedCount(String newValue) {
		Preference pref = getPreferenceManager().findPreference("most_used_count");
		// The count only matters when favorites are the most-used contacts, so it is enabled only
		// for that value.
		if (newValue.equals(Config.SETTING_MOST_USED_CONTACTS)) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}
	}


	@Override 
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		// The super call comes first because it opens the nested screen's dialog. The checks then
		// skip anything that is not a PreferenceScreen with a dialog. The dialog gets a fresh copy
		// of the activity window's background, so the subscreen looks like the main screen. The
		// method returns false in every case.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		
		if (preference == null || 
			!(preference instanceof PreferenceScreen) || 
			((PreferenceScreen)preference).getDialog() == null) {
			return false;
		}
		
		((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(
			this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
		return false;
    }
  
}
