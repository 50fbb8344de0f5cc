/*
 * Robolectric tests for the preference screen and two view helpers. The play-mode preference is
 * checked through default SharedPreferences from stored value to summary and back.
 * SelectiveDividerItemDecoration's offsets are checked per position, depending on whether each
 * holder allows a divider. TintableImageView's tint is checked from an XML colour, a colour
 * resource, and bindTint. Views are built with a themed context so theme attributes such as
 * listDivider and colour references resolve.
 */
package com.GalviTia.Jim;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

    @Test
    public void screenShowsStoredModeAndChoosingAnotherChangesIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes at once, so the activity reads STREAM when it is created.
        prefs.edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        // The screen lists a single preference.
        assertEquals(1, fragment.getListView().getAdapter().getItemCount());
        // The summary shows the entry label "Stream" for the stored value "STREAM".
        assertEquals("Stream", list.getSummary().toString());

        // setValue stores the new value; the summary and getPlayMode both follow it.
        list.setValue("DOWNLOAD");

        assertEquals("Download first", list.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        // With no stored value, the play mode falls back to STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
    }

    /** Item 2 refuses a divider; the others allow one. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            // Position 2 answers false; 0, 1 and 3 answer true.
            return getAdapterPosition() != 2;
        }
    }

    @Test
    public void dividerOffsetsFollowPositionAndHolder() {
        RecyclerView list = new RecyclerView(themed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(themed);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new SelectiveDividerItemDecoration(themed, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // A fixed height of 50 px lets all four items fit in 800 px, so every position is
                // laid out and findViewByPosition finds it.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(view);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Decoration offsets exist only after measure and layout have run.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        int padding = app.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Divider space is the intrinsic height of the theme's listDivider drawable.
        int divider = themed.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        // {top, bottom} per position: 1 gets the leading offset, the last the trailing one, and
        // only holders that allow it get padding and divider space.
        int[][] expected = {{0, 0}, {2 * padding + divider, 0}, {0, 0}, {padding + divider, padding}};
        for (int position = 0; position < 4; position++) {
            View child = layoutManager.findViewByPosition(position);
            assertEquals("top " + position, expected[position][0], layoutManager.getTopDecorationHeight(child));
            assertEquals("bottom " + position, expected[position][1], layoutManager.getBottomDecorationHeight(child));
        }
    }

    @Test
    public void tintComesFromXmlValueOrResourceAndFromBindTint() {
        TintableImageView inline = new TintableImageView(themed, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        // "#ff0000" parses to opaque red 0xffff0000, applied in SRC_IN mode; the filters compare
        // equal on colour and mode.
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), inline.getColorFilter());

        TintableImageView fromResource = new TintableImageView(themed, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/colorAccent").build());
        int accent = ContextCompat.getColor(app, R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), fromResource.getColorFilter());

        // bindTint replaces the tint set from XML with the observable's value.
        TintableImageView.bindTint(inline, new ObservableInt(0xff00ff00));
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), inline.getColorFilter());
    }
}
