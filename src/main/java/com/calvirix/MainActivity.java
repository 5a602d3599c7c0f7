/*
 * Starts the chat-head service, opens the settings screen and finishes at once, so the launcher
 * entry leaves no screen of its own.
 */
package com.calvirix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the service that shows the chat heads, then opens the settings.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MainService.class));
		startActivity(new Intent(this, SettingsActivity.class));
		finish();
	}
}
