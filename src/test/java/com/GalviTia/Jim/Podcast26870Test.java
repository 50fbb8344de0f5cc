/*
 * Tests the podcast list screen together with its playlist manager, whose requests the test runs
 * itself. With no saved playlist the screen asks for LOAD and then EXPAND, lists the sample titles
 * and opens the episode screen for a clicked row. With a fresh saved playlist only LOAD is asked
 * for, and an error broadcast swaps the list for a message. The current playlist lives in a static
 * field on the manager, so it is cleared before each test to stop one test's playlist reaching the
 * next.
 */
package com.GalviTia.Jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast26870Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        Podcast26870_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Does the system's part: runs the manager's requests in turn; gives their actions. */
    private List<String> runStartedServices() {
        // Gives the short action names in the order the requests were handled.
        List<String> actions = new ArrayList<>();
        // Runs the activity's queued work first, so its first request is already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no start is left, because handling one request can broadcast a result that
        // makes the screen start the next.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(Podcast26870_PlaylistManager.class.getName(), intent.getComponent().getClassName());
            // Keeps only the text after the last dot, so a full action name becomes LOAD or
            // EXPAND.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            Robolectric.buildIntentService(Podcast26870_PlaylistManager.class, intent).create().handleIntent();
            // Delivers the broadcasts that the handled request sent before the next start is
            // looked for.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private static List<String> shownTitles(Podcast26870 activity) {
        RecyclerView list = activity.findViewById(R.id.episode_list);
        List<String> titles = new ArrayList<>();
        // Reads the rows that the list has laid out as child views.
        for (int n = 0; n < list.getChildCount(); n++) {
            titles.add(((TextView) list.getChildAt(n).findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startWithNoSavedPlaylistListsTheSampleEpisodesAndOpensOne() {
        // setup runs the activity through its start-up, which sends its first request.
        Podcast26870 activity = Robolectric.buildActivity(Podcast26870.class).setup().get();

        assertEquals(List.of("LOAD", "EXPAND"), runStartedServices());

        assertEquals(List.of(app.getResources().getStringArray(R.array.Podcast26870_titles)), shownTitles(activity));
        // Expanding sets the manager's current playlist, whose class name points at the episode
        // screen.
        assertEquals(Podcast26870_Episode.class.getName(), Podcast26870_PlaylistManager.getCurrentPlaylist().className);

        RecyclerView list = activity.findViewById(R.id.episode_list);
        // A click on the second row opens the episode screen with that row's index.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast26870_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void savedFreshPlaylistIsShownWithoutExpanding() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast26870", "Saved");
        Playlist saved = expander.addTracks(new String[]{"http://127.0.0.1/s.mp3"}, new String[]{"Saved episode"},
                new String[]{""}, new String[]{"1"}).build();
        Podcast26870_PlaylistManager.setCurrentPlaylist(saved);
        // Saves through the manager's own SAVE request, so the file is written in the same form
        // LOAD reads.
        Robolectric.buildIntentService(Podcast26870_PlaylistManager.class,
                new Intent(Podcast26870_PlaylistManager.INTENT_ACTION_SAVE)
                        .putExtra(Podcast26870_PlaylistManager.INTENT_EXTRA_FILENAME, "Podcast26870_playlist.dat"))
                .create().handleIntent();
        // Cleared again, so the screen can only get the playlist by loading the saved file.
        Podcast26870_PlaylistManager.setCurrentPlaylist(null);

        Podcast26870 activity = Robolectric.buildActivity(Podcast26870.class).setup().get();

        // A fresh saved playlist needs no EXPAND, so the only request is LOAD.
        assertEquals(List.of("LOAD"), runStartedServices());
        assertEquals(List.of("Saved episode"), shownTitles(activity));
    }

    @Test
    public void errorShowsTheMessageInsteadOfTheList() {
        Podcast26870 activity = Robolectric.buildActivity(Podcast26870.class).setup().get();
        // The activity's own requests are discarded, so only the error broadcast acts on the
        // screen.
        shadowOf(app).clearStartedServices();

        // The default category is added as the screen's receiver expects it, and the status goes
        // as the enum's name.
        app.sendBroadcast(new Intent(Podcast26870_PlaylistManager.BROADCAST_INTENT_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Podcast26870_PlaylistManager.INTENT_EXTRA_STATUS, PlaylistStatus.CANCELLED_LOADING.name()));
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = activity.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.error_no_playlist), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.episode_list).getVisibility());
        // The error leaves the manager with no current playlist.
        assertNull(Podcast26870_PlaylistManager.getCurrentPlaylist());
    }
}
