package com.GalviTia.Jim;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen for podcast options. It keeps list preferences in step with their stored
 * values while visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

	@Override
	public final void a() {
        // The preference manager exists only after super.onCreate, so it is required before the
        // screen can be inflated.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);

        android.support.v7.preference.d manager = a_4;
        boolean result = false;
        PreferenceScreen oldScreen = manager.c;
        // The old screen is released only when a different screen replaces it. The rebind below is
        // scheduled only on an actual change.
        if (preferenceScreen != oldScreen) {
            if (oldScreen != null) {
                oldScreen.l();
            }
            manager.c = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Looked up after the screen is installed. The key must match the one getPlayMode reads.
        playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed before the listener is registered, because changes made while paused were not
		// observed.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here to pair with onResume, so no callbacks arrive while the fragment is
		// not in front.
		SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = a(key);
		// Only list preferences are refreshed. Other keys are ignored.
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
