package com.lanvinix.screenoff.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanvinix.screenoff.R;

/**
 * Settings screen below API 11, where PreferenceFragment does not exist.
 */
public class SettingsActivityPA extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
