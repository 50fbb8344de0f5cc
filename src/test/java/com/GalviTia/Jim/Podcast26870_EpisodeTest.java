/*
 * Robolectric tests for the episode screen, driven through the same paths the system would use.
 * setUp makes a four-track playlist current and creates the audio and cache services. It registers
 * their binders so the activity's bindService calls connect to these exact instances. Each test
 * starts the activity at a track index, then acts through menu items, clicks, onNewIntent or
 * broadcasts, and checks views, menu visibility, started intents and cache state. The shared cache
 * lets a test seed status or progress before the screen starts and read back what the screen
 * stored. Work posted to the main looper runs only when a test idles it.
 */
package com.GalviTia.Jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.GalviTia.Jim.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast26870_EpisodeTest {
    /**
     * URI of track 0; with no author, subtitle or date, the share text expects this URI right
     * after the title with no parentheses.
     */
    private static final String STREAMED = "http://podcast.test/one.mp3";
    /**
     * URI of track 1, the key the tests use to seed and read cache status and progress.
     */
    private static final String URI = "http://podcast.test/two.mp3";
    /**
     * Noon GMT on 1 Dec 2025, as a feed writes it.
     */
    private static final String PUB_DATE = "Mon, 01 Dec 2025 12:00:00 GMT";

    private Application app;
    private Playlist playlist;
    private AudioCacheService cache;
    /**
     * Set by start() or directly by a test; each test gets a fresh instance of this class, so
     * nothing carries over.
     */
    private Podcast26870_Episode activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Track 0 streams and has no author, subtitle or date; track 1 is a downloadable episode
        // with all three; tracks 2 and 3 have only a subtitle and only a date.
        playlist = new Playlist.PlaylistExpander("Podcast26870", "Feed")
                .addTracks(new String[]{STREAMED}, new String[]{"One"}, new String[]{"First"}, new String[]{"1"})
                .build();
        // Track 1; its description is "Second", and its author, subtitle and date make up the
        // share text's parenthesised part.
        playlist.items.add(new AudioItem(URI, "Two", "Ann", "Pilot", PUB_DATE, "Second", 120, 0));
        // Empty author and date, so the share text keeps only "Extra" in parentheses.
        playlist.items.add(new AudioItem("http://podcast.test/3.mp3", "Three", "", "Extra", "", "Third", 0, 0));
        // Only the date, so the share text's parentheses hold just the formatted date.
        playlist.items.add(new AudioItem("http://podcast.test/4.mp3", "Four", "", "", PUB_DATE, "Fourth", 0, 0));
        // The screen reads the current playlist when it starts, so this must run before start().
        Podcast26870_PlaylistManager.setCurrentPlaylist(playlist);

        // Built directly rather than left to the system, so tests hold the very instance the
        // activity binds to.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // After registration, a bindService whose intent equals one built by bind() gets this
        // service's binder.
        bind(Robolectric.buildService(AudioService.class).create().get(), "com.GalviTia.Jim.audio.action.START");
        bind(cache, "com.GalviTia.Jim.AudioCache.action.START");
    }

    /**
     * Robolectric hands the registered binder to any bindService with an equal intent (same action
     * and component); service.onBind supplies the binder the activity will receive.
     */
    private void bind(Service service, String action) {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private void start(int trackIndex) {
        Intent intent = new Intent(app, Podcast26870_Episode.class).putExtra("TRACK_INDEX", trackIndex);
        // setup() runs create, start, resume and makes the window visible; TRACK_INDEX picks the
        // track.
        activity = Robolectric.buildActivity(Podcast26870_Episode.class, intent).setup().get();
        // Delivers the queued service connections and broadcasts before the test asserts anything.
        idle();
    }

    private static void idle() {
        // Runs only tasks due now; delayed tasks such as the paused-time blink wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // A sent broadcast reaches receivers only when the main looper runs.
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The next service started with the action (or to the class), skipping the others.
     */
    private Intent nextStarted(String action, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction()) || (cls != null &&
                    cls.getName().equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private String shareText() {
        // The share item must produce the next started activity; that intent is consumed here, and
        // its EXTRA_TEXT is returned.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String date() {
        // Formats a fixed instant as an abbreviated date without time, the form the share text is
        // expected to use for PUB_DATE.
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), 1764590400000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    @Test
    public void showsTheTrack() {
        start(2);

        assertEquals("Three", text(R.id.title_text));
        // The position is shown one-based: index 2 of four items reads "3 of 4".
        assertEquals("3 of 4", text(R.id.track_text));
        assertEquals("Third", text(R.id.description_text));
    }

    @Test
    public void opensWithoutATrackIndex() {
        // No TRACK_INDEX extra; the screen must still build, with the download item hidden.
        activity = Robolectric.buildActivity(Podcast26870_Episode.class, new Intent(app, Podcast26870_Episode.class)).setup().get();
        idle();

        assertFalse(shown(R.id.download));
    }

    @Test
    public void stopUnbindsAServiceThatGaveNoInstance() {
        Intent start = new Intent("com.GalviTia.Jim.audio.action.START", null, app, AudioService.class);
        // Replaces setUp's registration with a binder that carries no service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), new ServiceBinder<AudioService>(null));
        // Copied into a new list so the baseline is the connections that existed before the
        // activity started.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        // stop() runs right after setup(), so any connection made at start must be released for
        // the lists to match.
        Robolectric.buildActivity(Podcast26870_Episode.class, new Intent(app, Podcast26870_Episode.class)
                .putExtra("TRACK_INDEX", 1)).setup().stop();
        idle();

        assertEquals(bound, shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void upLeadsToTheList() {
        start(1);

        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(app).getNextStartedActivity();
        // Up goes to the list screen with CLEAR_TOP set, and the episode screen finishes.
        assertEquals(Podcast26870.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playSendsPlayFromTheStoredPosition() {
        // Stored before start, so play must resume from 5000 ms.
        cache.setProgress(URI, 5000);
        start(1);

        activity.findViewById(R.id.play).performClick();

        // The screen may start other services first; nextStarted skips past them.
        Intent play = nextStarted("com.GalviTia.Jim.audio.action.PLAY", null);
        assertEquals(1, play.getIntExtra("com.GalviTia.Jim.extra.TRACK_INDEX", -1));
        assertEquals(5000, play.getIntExtra("com.GalviTia.Jim.extra.SEEK_TO", -1));
        // The test expects player type 2 in the play request.
        assertEquals(2, play.getIntExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 0));
        // Nothing was downloaded, so the status reads "Streaming".
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void downloadFromTheMenuQueuesTheFile() {
        // Set before start so the screen finds mounted storage when it handles the download item.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(1);

        shadowOf(activity).clickMenuItem(R.id.download);
        idle();

        assertEquals(CacheStatus.QUEUED, cache.getStatus(URI));
        // Matched by class, since the empty action can only match a downloader intent with an
        // empty action.
        Intent download = nextStarted("", FileDownloader.class);
        assertEquals(URI, download.getStringExtra("com.GalviTia.Jim.extra.FROM_URI"));
        // The cache's STATUS_CHANGE broadcast reaches the screen.
        assertEquals("Queued", text(R.id.status_text));
    }

    @Test
    public void shareNamesAuthorSubtitleAndDateOnce() {
        start(1);

        // Author, subtitle and date are joined with ", " inside parentheses, each once, then the
        // URI follows.
        assertEquals("Listening to Two (Ann, Pilot, " + date() + ") " + URI, shareText());
    }

    @Test
    public void shareTextWithoutAuthor() {
        start(2);
        assertEquals("Listening to Three (Extra) http://podcast.test/3.mp3", shareText());

        // onNewIntent switches the same activity to another track, and the share text follows it.
        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 3));
        assertEquals("Listening to Four (" + date() + ") http://podcast.test/4.mp3", shareText());

        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        // With all three empty, the parentheses are left out.
        assertEquals("Listening to One " + STREAMED, shareText());
    }

    @Test
    public void receiversUpdateStatusAndSeekBar() {
        start(1);

        // A position for this track's file moves the seek bar, shows 65000 ms as "1:05" (65 s is 1
        // min 5 s) and stores the position in the cache.
        broadcast(new Intent("com.GalviTia.Jim.broadcast.POSITION_CHANGED")
                .putExtra("com.GalviTia.Jim.extra.FILE", URI)
                .putExtra("com.GalviTia.Jim.extra.SEEK_POSITION", 65000));
        assertEquals(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(65000, cache.getProgress(URI));

        // Downloaded and total bytes, 100 KiB of 400 KiB, are shown through the string resource
        // using short file sizes.
        broadcast(new Intent("com.GalviTia.Jim.FileDownloader.broadcast.PROGRESS")
                .putExtra("com.GalviTia.Jim.extra.FROM_URI", URI)
                .putExtra("com.GalviTia.Jim.extra.PROGRESS_BYTES", 100 * 1024L)
                .putExtra("com.GalviTia.Jim.extra.TOTAL_BYTES", 400 * 1024L));
        assertEquals(app.getString(R.string.downloading_x_of_y_bytesize, Formatter.formatShortFileSize(app, 100 * 1024L),
                Formatter.formatShortFileSize(app, 400 * 1024L)), text(R.id.status_text));
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Checked as progress times max equal to 100 × 400; progress 100 with max 400 passes.
        assertEquals(100 * 400, progress.getProgress() * progress.getMax());

        // AudioCacheService names the file of a failed cache operation in FILE.
        broadcast(new Intent("com.GalviTia.Jim.AudioCache.broadcast.ERROR")
                .putExtra("com.GalviTia.Jim.extra.FILE", URI)
                .putExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE", "disk full"));
        // The screen puts "Error: " before the message.
        assertEquals("Error: disk full", text(R.id.status_text));
    }

    /**
     * Whether the toolbar's options menu, as the screen last built it, shows the item.
     */
    private boolean shown(int id) {
        // Reads the menu as last built, so a state change is visible here only after the menu is
        // rebuilt and the looper has run.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void downloadItemsFollowTheCacheStatus() {
        start(1);

        // {status, download shown, cancel shown}
        Object[][] cases = {
                {CacheStatus.NONE, true, false},
                {CacheStatus.QUEUED, false, true},
                {CacheStatus.DOWNLOADING, false, true},
                {CacheStatus.STREAMING, true, false},
                {CacheStatus.PAUSED, true, false},
                {CacheStatus.DOWNLOADED, false, false},
                {CacheStatus.PLAYING, false, false},
        };
        for (Object[] c : cases) {
            cache.setStatus(URI, (CacheStatus) c[0]);
            // Forces a rebuild from the new status; the idle that follows runs it.
            activity.supportInvalidateOptionsMenu();
            idle();
            assertEquals(c[0] + " download", c[1], shown(R.id.download));
            assertEquals(c[0] + " cancel", c[2], shown(R.id.cancel_download));
        }

        // A file in the cache leaves nothing to download but can be deleted; the cache's LOADED
        // broadcast updates the items.
        cache.setStatus(URI, CacheStatus.NONE);
        idle();
        assertTrue(shown(R.id.download));
        assertFalse(shown(R.id.delete));
        // Marking the file downloaded changes nothing shown until the LOADED broadcast arrives.
        cache.setDownloaded(URI, true);
        broadcast(new Intent("com.GalviTia.Jim.AudioCache.broadcast.LOADED")
                .putExtra("com.GalviTia.Jim.extra.FILENAME", "Podcast26870_cache.dat"));
        assertFalse(shown(R.id.download));
        assertTrue(shown(R.id.delete));

        // A streamed track is never downloaded.
        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        idle();
        assertFalse(shown(R.id.download));
    }

    @Test
    public void timeBlinksWhilePaused() {
        // Seeded so the time view holds a position while paused.
        cache.setProgress(URI, 30000);
        start(1);
        // Marks track 1 as the playlist's current item, matching CURRENT_ITEM in state().
        playlist.currentIndex = 1;
        View time = activity.findViewById(R.id.time_current);

        broadcast(state("Paused"));
        assertEquals("Paused", text(R.id.status_text));
        // While paused, the time view flips visibility every 500 ms: hidden, shown, hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        broadcast(state("Playing"));
        // After Playing, 1500 ms covers three blink periods, and the view stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Builds a state broadcast for track 1, with player type 2 and the track's AudioItem as the
     * current item.
     */
    private Intent state(String state) {
        return new Intent("com.GalviTia.Jim.broadcast.STATE_CHANGED")
                .putExtra("com.GalviTia.Jim.extra.STATE", state)
                .putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2)
                .putExtra("com.GalviTia.Jim.extra.CURRENT_ITEM", playlist.getItem(1));
    }
}
