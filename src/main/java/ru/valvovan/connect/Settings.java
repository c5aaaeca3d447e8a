/*
 * Builds the screen from the preferences XML resource; the preference framework writes each edited
 * value itself, so the class holds no saving code.
 */
package ru.valvovan.connect;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: refresh on start and the five shops' file IDs and passwords, kept in the
 * default SharedPreferences that Preferences reads.
 */
public class Settings extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
