package com.zenvidex.voicemessage;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen; keeps its values in the default shared preferences, where
 * MailSenderActivity.startSettings reads them.
 */
public class PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
