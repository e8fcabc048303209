package com.obnevo.scanwords;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dorvifen.R;

/**
 * Settings screen. It writes the default shared preferences, which Settings reads back when the
 * game resumes.
 */
public class SettingsActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Also set here because the submenu opens this screen without setting it.
		Game.mSettingsRun = true;
		addPreferencesFromResource(R.xml.preferences);
	}
}
