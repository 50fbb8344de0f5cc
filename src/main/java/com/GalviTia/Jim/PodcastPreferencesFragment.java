/*
 * Shows the preferences screen inflated from XML and keeps the summary of each list preference
 * showing its chosen entry, both on resume and whenever a value changes while the screen is
 * visible.
 */
package com.GalviTia.Jim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());

        // Releases the old screen only when a different screen replaces it, and schedules the
        // rebind only on an actual change.
        setPreferenceScreen(preferenceScreen);

        // The XML must define DEFAULT_PLAY_MODE as a ListPreference; otherwise this cast fails, or
        // the field stays null and onResume throws.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because changes made while paused were not heard. getEntry
		// returns null when the stored value matches no entry, which makes toString throw.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Registered in onResume and removed in onPause, so summaries are updated only while
			// the screen is in front.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Called for every key in the default preferences. Keys not on this screen give null,
		// which fails the instanceof test, so only list preferences are updated.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
