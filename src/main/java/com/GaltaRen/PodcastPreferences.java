/*
 * Shows the app's settings from two preference XML resources in a Sherlock preference activity and
 * keeps each list preference's summary showing its chosen entry. The summary of the play mode list
 * is set on resume, and the change listener is registered in onResume and removed in onPause, so
 * summaries update only while the screen is visible. getDefaultPlayMode lets other code read the
 * "DEFAULT_PLAY_MODE" value this screen edits.
 */
package com.GaltaRen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
                                implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference modePreference;

	/**
	 * Reads the default shared preferences and falls back to STREAM when the key is unset.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode result = PlayMode.STREAM;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null)
			result = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE"
			                                               ,PlayMode.STREAM.name()));
		return result;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		addPreferencesFromResource(R.xml.airbop_preferences);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// Kept so onResume can set its summary without searching the screen again.
		modePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The listener only reports later changes, so the summary is refreshed here to show the
		// value already stored.
		modePreference.setSummary(modePreference.getEntry().toString());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null)
			preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null)
			preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only list preferences get their summary replaced by the selected entry's label; other
		// keys are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
			pref.setSummary( ((ListPreference)pref).getEntry() );
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// AirBopTracker.onActivityStop is called after super.onStop each time this activity stops.
		AirBopTracker.onActivityStop();
	}
}
