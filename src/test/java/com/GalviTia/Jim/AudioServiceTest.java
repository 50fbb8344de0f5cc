/*
 * Tests the playback services by starting them directly, handing them a two-track playlist and
 * sending actions through onStartCommand. Advancing the main looper's clock with idle lets
 * preparing, playing, seeking and completion happen. Checks read the service's state, position and
 * current index, the playlist's state, the bound cache's status for each item, and the last
 * broadcast of each action. bindCache routes the next bind of the cache action to a cache instance
 * the test holds, so a test can set entries before playback and read them after. SoundboardService
 * tests use no cache and check its conditional actions, URL playback and foreground notification.
 */
package com.GalviTia.Jim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.GalviTia.Jim.AudioService.PlaybackState;
import com.GalviTia.Jim.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioService and SoundboardService with ShadowMediaPlayer standing for the device: each
 * source lasts 10 s and takes 100 ms to prepare, and the main looper's clock drives playback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URI0 = "http://example.com/one.mp3";
    private static final String URI1 = "http://example.com/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test and handed to each service, so the playlist's state and current
     * index can be read after playback.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // A downloadable episode and a streaming one
        playlist = new Playlist.PlaylistExpander("Podcast26870", "Podcast").addTracks(
                new String[]{URI0, URI1}, new String[]{"One", "Two"}, new String[]{"", ""},
                new String[]{"0", "1"}).build();
        // Each source needs registered media, or the fake player has nothing to play for it.
        media(URI0);
        media(URI1);
    }

    /**
     * Returns the info so a test can schedule an error on it, as
     * playerErrorBroadcastsErrorAndStops does.
     */
    private static ShadowMediaPlayer.MediaInfo media(String source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
        return info;
    }

    /**
     * Advances the main looper's clock and runs every task due by then; idle(0) runs only tasks
     * that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * SoundboardService is passed here too, since it extends AudioService.
     */
    private <T extends AudioService> T start(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * The cache that the next started AudioService binds.
     */
    private AudioCacheService bindCache() {
        // The binder from onBind is registered for an intent with the cache's START action, so a
        // service that binds with that intent gets this instance.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.GalviTia.Jim.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    private static void send(AudioService service, String action) {
        // Every command uses start ID 1; the tests check state, not start IDs.
        service.onStartCommand(new Intent(action), 0, 1);
    }

    /**
     * Player type 2 comes back in the STATE_CHANGED broadcast, and SEEK_TO sets where playback
     * begins.
     */
    private static void play(AudioService service, String action, int index, int seekTo) {
        service.onStartCommand(new Intent(action)
                .putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", index)
                .putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2)
                .putExtra("com.GalviTia.Jim.extra.SEEK_TO", seekTo), 0, 1);
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // Returns null rather than failing, so a test can assert that nothing was broadcast.
        return null;
    }

    @Test
    public void playsPlaylistItemFromPlayReportsPositionPausesAndStops() {
        // The cache is bound before the service starts, and READY is set so the test can watch its
        // status change.
        AudioCacheService cache = bindCache();
        cache.setStatus(URI1, CacheStatus.READY);
        AudioService service = start(AudioService.class);
        // Runs the queued bind, so the service has its connection to the cache before the first
        // command.
        shadowOf(Looper.getMainLooper()).idle();

        play(service, "com.GalviTia.Jim.audio.action.PLAY", 1, 4000);
        // Preparing takes 100 ms, so straight after the command the state is still Preparing; 200
        // ms later it plays.
        assertEquals(PlaybackState.Preparing, service.getState());
        idle(200);

        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreamingTrack());
        assertEquals(CacheStatus.STREAMING, cache.getStatus(URI1));
        Intent state = lastBroadcast("com.GalviTia.Jim.broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("com.GalviTia.Jim.extra.STATE"));
        assertEquals(2, state.getIntExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 0));
        assertEquals(URI1, ((AudioItem) state.getParcelableExtra("com.GalviTia.Jim.extra.CURRENT_ITEM")).uri);
        assertEquals(1, lastBroadcast("com.GalviTia.Jim.broadcast.TRACK_CHANGED")
                .getIntExtra("com.GalviTia.Jim.extra.TRACK_INDEX", -1));
        // AudioService's foreground notification uses ID 2; the soundboard test below expects ID
        // 1.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());

        idle(1000);
        Intent position = lastBroadcast("com.GalviTia.Jim.broadcast.POSITION_CHANGED");
        assertEquals(URI1, position.getStringExtra("com.GalviTia.Jim.extra.FILE"));
        // Playback began at 4000 ms and ran about 1000 ms, so the position is near 5000; 4900
        // leaves room for the timing of the posted updates.
        assertTrue(position.getIntExtra("com.GalviTia.Jim.extra.SEEK_POSITION", 0) >= 4900);

        send(service, "com.GalviTia.Jim.audio.action.PAUSE");
        int paused = service.getPosition();
        idle(1000);
        assertEquals(PlaybackState.Paused, service.getState());
        // While paused another second passes, yet the position does not move.
        assertEquals(paused, service.getPosition());
        assertEquals(CacheStatus.PAUSED, cache.getStatus(URI1));

        send(service, "com.GalviTia.Jim.audio.action.STOP");
        assertEquals(PlaybackState.Stopped, playlist.state);
        // Stop resets the position to 0 and takes the service out of the foreground.
        assertEquals(0, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheStatus.STOPPED, cache.getStatus(URI1));
    }

    @Test
    public void playsTheCachedFileWhenThereIsOne() throws Exception {
        AudioCacheService cache = bindCache();
        // The file must exist on disk for the service to play it in place of the URL.
        File file = File.createTempFile("one", ".mp3");
        file.deleteOnExit();
        cache.setPath(URI0, file.getPath());
        cache.setDownloaded(URI0, true);
        // Media is registered for the file path, because that, not URI0, is what the player is
        // given.
        media(file.getPath());
        AudioService service = start(AudioService.class);
        shadowOf(Looper.getMainLooper()).idle();

        play(service, "com.GalviTia.Jim.audio.action.PLAY", 0, 0);
        idle(200);

        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.controller.player).getDataSource());
        assertTrue(service.isDownloadedTrack());
        assertFalse(service.isStreamingTrack());
        // A cached item's entry shows PLAYING, where the streamed one in the first test showed
        // STREAMING.
        assertEquals(CacheStatus.PLAYING, cache.getStatus(URI0));

        // Loading another item stops the cached one; an item with no entry gets none.
        play(service, "com.GalviTia.Jim.audio.action.PLAY", 1, 0);
        // After the load of item 1, the old item's entry reads STOPPED, and URI1 still has no
        // entry at all.
        idle(200);
        assertEquals(CacheStatus.STOPPED, cache.getStatus(URI0));
        assertFalse(cache.hasEntry(URI1));
    }

    @Test
    public void soundboardPlaysFromPlayAndUrlAndPlayWhilePlayingRestarts() {
        SoundboardService board = start(SoundboardService.class);

        play(board, SoundboardService.PLAY, 0, 0);
        idle(3200);
        assertEquals(PlaybackState.Playing, board.getState());
        // 3200 ms minus 100 ms of preparing leaves about 3100 ms of playback, so at least 3000.
        assertTrue(board.getPosition() >= 3000);
        Notification notification = shadowOf(board).getLastForegroundNotification();
        // The notification's text is the item's title followed by the playing state.
        assertEquals("One (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(board).getLastForegroundNotificationId());

        // A seek completes on the player's thread, here the main looper.
        play(board, SoundboardService.PLAY, 0, 0);
        idle(0);
        assertEquals(PlaybackState.Playing, board.getState());
        // PLAY on the item already playing restarts it, so after the seek the position is back
        // near 0.
        assertTrue(board.getPosition() < 100);

        String url = "file:///sdcard/sounds/bell.mp3";
        media(url);
        // The URL action carries the source as the intent's data rather than as an index into the
        // playlist.
        board.onStartCommand(new Intent(SoundboardService.URL, Uri.parse(url)), 0, 1);
        idle(200);
        assertEquals(PlaybackState.Playing, board.getState());
        assertEquals(url, board.getCurrentItem().uri);
        // An item played by URL has no playlist index, so the current index is -1.
        assertEquals(-1, board.currentIndex);
        assertTrue(board.isDownloadedTrack());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedActOnlyInTheirStates() {
        SoundboardService board = start(SoundboardService.class);

        send(board, SoundboardService.PAUSE_IF_PLAYING);
        send(board, SoundboardService.PLAY_IF_PAUSED);
        // With nothing playing, neither conditional action does anything, and no player controller
        // is made.
        assertEquals(PlaybackState.Stopped, board.getState());
        assertNull(board.controller);

        play(board, SoundboardService.PLAY, 0, 0);
        idle(200);
        play(board, SoundboardService.PLAY_IF_PAUSED, 1, 0);
        assertEquals(PlaybackState.Playing, board.getState());
        // PLAY_IF_PAUSED while playing ignores its index, so item 0 is still current.
        assertEquals(0, board.currentIndex);

        // An interruption keeps the service in the foreground; the user's pause leaves it.
        send(board, SoundboardService.PAUSE_IF_PLAYING);
        assertEquals(PlaybackState.Paused, board.getState());
        assertFalse(shadowOf(board).isForegroundStopped());
        send(board, SoundboardService.PLAY_IF_PAUSED);
        assertEquals(PlaybackState.Playing, board.getState());
        send(board, SoundboardService.PAUSE);
        assertEquals(PlaybackState.Paused, board.getState());
        assertTrue(shadowOf(board).isForegroundStopped());
    }

    @Test
    public void skipRewindAndCompletionFollowAutoPlay() {
        AudioService service = start(AudioService.class);
        service.setAutoPlay(true);

        play(service, "com.GalviTia.Jim.audio.action.PLAY", 0, 0);
        idle(3200);
        send(service, "com.GalviTia.Jim.audio.action.REWIND");
        idle(0);
        // Rewind comes back near the start; the seek needs idle(0) to complete.
        assertTrue(service.getPosition() < 100);

        send(service, "com.GalviTia.Jim.audio.action.SKIP");
        idle(200);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(URI1, service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        // Skipping past the last item stops playback rather than wrapping round.
        send(service, "com.GalviTia.Jim.audio.action.SKIP");
        assertEquals(PlaybackState.Stopped, service.getState());

        // With autoplay a completed item goes on to the next, and the last one stops.
        play(service, "com.GalviTia.Jim.audio.action.PLAY", 0, 0);
        // 10300 ms covers 100 ms of preparing, the item's 10000 ms and some slack, so autoplay has
        // moved on to item 1.
        idle(10300);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(1, service.currentIndex);
        // 10200 ms is enough for item 1 to prepare and end, and as the last item it stops.
        idle(10200);
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setAutoPlay(false);
        play(service, "com.GalviTia.Jim.audio.action.PLAY", 0, 0);
        idle(10300);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Without autoplay the completed item stops, and item 0 stays current.
        assertEquals(0, service.currentIndex);
    }

    @Test
    public void refusedAudioFocusPlaysNothingAndTheNextPlayAsksAgain() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Only the next focus request is refused, so the second PLAY below is granted.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SoundboardService board = start(SoundboardService.class);

        play(board, SoundboardService.PLAY, 0, 0);
        idle(200);
        assertEquals(PlaybackState.Stopped, board.getState());
        // With focus refused, the service never takes the item: the index stays -1 and no state is
        // broadcast.
        assertEquals(-1, board.currentIndex);
        assertNull(lastBroadcast("com.GalviTia.Jim.broadcast.STATE_CHANGED"));

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(board, SoundboardService.PLAY, 0, 0);
        idle(200);
        assertEquals(PlaybackState.Playing, board.getState());
    }

    @Test
    public void playerErrorBroadcastsErrorAndStops() {
        // The error is due 1000 ms into playback; 1500 ms of idling covers the 100 ms of preparing
        // and this offset.
        media(URI0).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AudioService service = start(AudioService.class);

        play(service, "com.GalviTia.Jim.audio.action.PLAY", 0, 0);
        idle(1500);

        assertNotNull(lastBroadcast("com.GalviTia.Jim.broadcast.ERROR"));
        assertEquals(PlaybackState.Stopped, service.getState());
        // After the error the player controller is dropped as well as the foreground.
        assertNull(service.controller);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
