/*
 * Hosts the preferences fragment under a toolbar acting as the action bar, with an up button that
 * closes the screen, and exposes the stored default play mode to the rest of the app.
 */
package com.GalviTia.Jim;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace rather than add, so that after recreation the restored fragment is swapped out
		// instead of a second copy being stacked on it.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The layout may lack a toolbar; the action bar is then whatever the theme provides, or
        // null.
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
        AdBanner.onActivityStop(this);
    }

	/**
	 * Reads the same DEFAULT_PLAY_MODE key that the preferences fragment edits, returning STREAM
	 * when it is absent. A stored value that is not a PlayMode name makes valueOf throw.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (prefs != null) {
			String playModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(playModeName);
		}

		return playMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up closes this activity rather than navigating to a parent; super is still called.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
	}
}
