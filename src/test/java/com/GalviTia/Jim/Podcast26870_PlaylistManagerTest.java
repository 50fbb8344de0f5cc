/*
 * Tests for the playlist manager IntentService. Each request intent goes to a freshly built
 * service through handle(), which returns the broadcasts it sent, each cut to the action's last
 * segment plus any status extra. The current playlist is static shared state: it is cleared before
 * each test and set or read between requests. Saving, loading and expanding are checked by round
 * trips through files in the app's file directory. The cancel test instead drives one service
 * instance by hand, so its cancel flag carries over to later requests.
 */
package com.GalviTia.Jim;

import static com.GalviTia.Jim.Podcast26870_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast26870_PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        // The current playlist is static and outlives a single test, so each test starts with
        // none.
        setCurrentPlaylist(null);
    }

    /**
     * A null filename leaves the extra out entirely; the load test uses this for its error case.
     */
    private Intent request(String action, String filename) {
        Intent intent = new Intent(action, null, app, Podcast26870_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        return intent;
    }

    private Intent expandSamples(String filename) {
        // The expansion draws files, titles, descriptions and track types from parallel resource
        // arrays, then also saves to the file.
        return request(INTENT_ACTION_EXPAND, filename)
                .putExtra(INTENT_EXTRA_FILES_RES_ID, R.array.Podcast26870_files)
                .putExtra(INTENT_EXTRA_TITLES_RES_ID, R.array.Podcast26870_titles)
                .putExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast26870_descriptions)
                .putExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast26870_track_types)
                .putExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** Handles the request and gives the broadcasts it sent, as "ACTION" or "ACTION STATUS". */
    private List<String> handle(Intent intent) {
        // Cleared first so only this request's broadcasts are counted.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs onHandleIntent at once on the test thread, so the broadcasts exist on
        // return.
        Robolectric.buildIntentService(Podcast26870_PlaylistManager.class, intent).create().handleIntent();
        return broadcasts();
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Keeps the text after the last dot, e.g. "a.b.PLAYLIST_SAVED" gives "PLAYLIST_SAVED";
            // with no dot, lastIndexOf gives -1, so the whole action is kept.
            String action = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            String status = broadcast.getStringExtra(INTENT_EXTRA_STATUS);
            sent.add(status == null ? action : action + " " + status);
        }
        return sent;
    }

    /**
     * No tracks, but every header field is set, so a round trip must carry each one.
     */
    private static Playlist basePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast26870", "Title");
        expander.description = "About";
        expander.author = "Author";
        expander.imageName = "cover";
        expander.link = "http://127.0.0.1/";
        return expander.build();
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        // Compared as lists so one failure reports every field that differs.
        assertEquals(List.of(expected.id, expected.title, expected.description, expected.author, expected.imageName,
                        expected.link, expected.className, expected.classNameFragment),
                List.of(actual.id, actual.title, actual.description, actual.author, actual.imageName,
                        actual.link, actual.className, actual.classNameFragment));
        assertEquals(expected.size(), actual.size());
        for (int n = 0; n < expected.size(); n++) {
            AudioItem e = expected.getItem(n), a = actual.getItem(n);
            assertEquals(List.of(e.uri, e.title, e.author, e.subtitle, e.pubDate, e.description, e.duration, e.type),
                    List.of(a.uri, a.title, a.author, a.subtitle, a.pubDate, a.description, a.duration, a.type));
        }
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        setCurrentPlaylist(basePlaylist());

        // Expanding with save-after-expanding sends two broadcasts in this order, and the stored
        // status becomes SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandSamples("p.dat")));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        Playlist expanded = getCurrentPlaylist();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Podcast26870_files);
        String[] types = res.getStringArray(R.array.Podcast26870_track_types);
        assertEquals(files.length, expanded.size());
        // Item n comes from entry n of each resource array, in order; track types are stored as
        // strings and parsed.
        for (int n = 0; n < files.length; n++) {
            AudioItem item = expanded.getItem(n);
            assertEquals(files[n], item.uri);
            assertEquals(res.getStringArray(R.array.Podcast26870_titles)[n], item.title);
            assertEquals(res.getStringArray(R.array.Podcast26870_descriptions)[n], item.description);
            assertEquals(Integer.parseInt(types[n]), item.type);
        }
        // The episode screen adopts a playlist made for its own class
        assertEquals(Podcast26870_Episode.class.getName(), expanded.className);
        // Expansion keeps the header fields of the playlist it started from.
        assertEquals("About", expanded.description);

        setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(request(INTENT_ACTION_LOAD, "p.dat")));
        // A successful load sets the status to FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertSamePlaylist(expanded, getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithEveryField() {
        Playlist playlist = basePlaylist();
        // One item with every field filled and a nonzero duration, one with empty strings and zero
        // duration.
        playlist.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "Ann", "Sub", "Mon, 01 Jan 2024", "Desc", 75, 3));
        playlist.items.add(new AudioItem("http://127.0.0.1/b.mp3", "B", "Bob", "", "", "", 0, 1));
        setCurrentPlaylist(playlist);

        assertEquals(List.of("PLAYLIST_SAVED"), handle(request(INTENT_ACTION_SAVE, "s.dat")));

        setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(request(INTENT_ACTION_LOAD, "s.dat")));
        // A different object shows the playlist was rebuilt from the file, not reused.
        assertNotSame(playlist, getCurrentPlaylist());
        assertSamePlaylist(playlist, getCurrentPlaylist());

        // Nothing to save
        setCurrentPlaylist(null);
        // With no current playlist, save reports ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), handle(request(INTENT_ACTION_SAVE, "s.dat")));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        // A file that doesn't exist reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(request(INTENT_ACTION_LOAD, "missing.dat")));

        setCurrentPlaylist(basePlaylist());
        handle(request(INTENT_ACTION_SAVE, "old.dat"));
        setCurrentPlaylist(null);
        // Made older than the default maximum age of a day: the file starts with its timestamp
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.dat"), "rw")) {
            // Moves the stored timestamp back 25 hours (90,000,000 ms), one hour past the default
            // limit of a day.
            long written = file.readLong();
            file.seek(0);
            file.writeLong(written - Duration.ofHours(25).toMillis());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(request(INTENT_ACTION_LOAD, "old.dat")));
        // A stale load also records STALE as the status.
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        // A maximum age of 0 turns the age check off
        assertEquals(List.of("PLAYLIST_LOADED"), handle(request(INTENT_ACTION_LOAD, "old.dat")
                .putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L)));

        setCurrentPlaylist(null);
        // A load with no filename reports ERROR_LOADING and leaves the current playlist null.
        assertEquals(List.of("ERROR ERROR_LOADING"), handle(request(INTENT_ACTION_LOAD, null)));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandNeedsACurrentPlaylist() {
        // Expansion fails without a current playlist and doesn't create one.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandSamples("p.dat")));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        Playlist base = basePlaylist();
        setCurrentPlaylist(base);
        handle(request(INTENT_ACTION_SAVE, "p.dat"));
        setCurrentPlaylist(null);

        // As the system does: onStartCommand sees the cancel at once, while onHandleIntent queues
        Podcast26870_PlaylistManager manager = Robolectric.buildIntentService(Podcast26870_PlaylistManager.class).create().get();
        manager.onStartCommand(request(INTENT_ACTION_CANCEL, null), 0, 1);

        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(request(INTENT_ACTION_LOAD, "p.dat"));
        // The load is refused before it reads the file, so nothing becomes current.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts());
        assertNull(getCurrentPlaylist());

        setCurrentPlaylist(base);
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(expandSamples("p.dat"));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
        // The cancelled expansion leaves the playlist in place and adds no tracks.
        assertSame(base, getCurrentPlaylist());
        assertEquals(0, base.size());
    }
}
