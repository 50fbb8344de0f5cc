package com.GalviTia.Jim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import com.GalviTia.Jim.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Audio playback service. It plays the items of the playlist set on it, from the download cache
 * of AudioCacheService when that holds the file and streamed from the item's URI otherwise, and
 * reports what it does through com.GalviTia.Jim.broadcast.* broadcasts and the protected hooks.
 * While it plays it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum AudioFocus {
        NoFocus, Focused
    }

    /**
     * Drives one prepared-to-be MediaPlayer: it holds the position to start at and tells which
     * commands the player takes in its current state.
     */
    static class PlaybackController {
        enum PlaybackCommand {
            PAUSE, SEEK_TO
        }

        final MediaPlayer player;
        private int startPosition;
        private boolean prepared;

        PlaybackController(MediaPlayer player, int startPosition) {
            this.player = player;
            this.startPosition = startPosition;
        }

        /**
         * A player takes no command before it is prepared, and a stream of unknown length (a live
         * stream, duration -1) cannot seek.
         */
        boolean supports(PlaybackCommand command) {
            if (command == PlaybackCommand.SEEK_TO) {
                return prepared && player.getDuration() > 0;
            }
            return prepared;
        }

        /**
         * Starts or resumes the player. It is only called once the player is prepared, so the
         * first call marks it prepared and moves it to the start position.
         */
        void start() {
            prepared = true;
            if (startPosition > 0 && supports(PlaybackCommand.SEEK_TO)) {
                player.seekTo(startPosition);
            }
            startPosition = 0;
            player.start();
        }

        void pause() {
            player.pause();
        }

        void seekTo(int position) {
            player.seekTo(position);
        }

        int getPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        int getDuration() {
            return prepared ? player.getDuration() : 0;
        }

        void release() {
            prepared = false;
            player.release();
        }
    }

    /**
     * Asks AudioManager for the audio focus of a stream and gives it back.
     */
    static class AudioFocusManager {
        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener listener;

        AudioFocusManager(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener listener) {
            this.audioManager = audioManager;
            this.listener = listener;
        }

        /**
         * Returns whether AudioManager granted the focus.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * Stands for "no item" in getCurrentItem, whose callers read its uri straight away.
     */
    private static final AudioItem NO_ITEM = new AudioItem("", "", "", "", "", "", 0, AudioItem.TYPE_STREAMING);

    public volatile PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Index in the playlist of the loaded item, or -1 when none (or a URL intent's item) is
     * loaded.
     */
    volatile int currentIndex = -1;
    /**
     * The player type that STATE_CHANGED broadcasts carry: set from the PLAYER_TYPE extra of the
     * START and PLAY intents, or by a bound caller.
     */
    volatile int playerType;
    PlaybackController controller;
    AudioFocus focusState = AudioFocus.NoFocus;
    AudioFocusManager focusManager;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Whether the loaded item plays from a file of the download cache.
     */
    private boolean fromCache;
    private boolean autoPlay;
    private String notificationText = "";
    private AudioCacheService cache;
    private boolean cacheBound;
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Reports the position of a playing item once a second.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                onProgress(getTitle(), getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return "com.GalviTia.Jim.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.GalviTia.Jim.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.GalviTia.Jim.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.GalviTia.Jim.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.GalviTia.Jim.audio.action.REWIND";
    }

    /**
     * The kind of player service: 1 the soundboard, 2 the episode player (the PLAYER_TYPE that
     * the episode screen sends). Each kind posts its notification under this id, so both can play
     * at once with a notification each.
     */
    int getServiceType() {
        return 2;
    }

    /**
     * The AudioItem type code of the items that URL intents play: the episode player streams
     * them from the web.
     */
    int getSourceType() {
        return AudioItem.TYPE_STREAMING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        focusManager = new AudioFocusManager((AudioManager) getSystemService(Context.AUDIO_SERVICE),
                new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // The AUDIOFOCUS_LOSS values are negative. Any loss pauses, and the next
                        // play asks for the focus again.
                        if (focusChange < 0) {
                            focusState = AudioFocus.NoFocus;
                            pauseIfPlaying();
                        }
                    }
                });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.GalviTia.Jim.channel.PLAYBACK",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The cache tells which items have a downloaded file to play.
        cacheBound = bindService(new Intent("com.GalviTia.Jim.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.GalviTia.Jim.audio.action.START".equals(action)) {
                playerType = intent.getIntExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", playerType);
            } else if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusManager.abandonFocus();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    // Hooks called at the moments their names tell; the base service does nothing more there.

    protected void onProgress(String title, long time) {
    }

    protected void onPlaybackComplete() {
    }

    protected void onUrlLoaded(String url) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    /**
     * Plays the item at TRACK_INDEX (the loaded one when absent) from SEEK_TO. The loaded item,
     * once prepared, resumes where it is instead of loading again.
     */
    void handlePlayIntent(Intent intent) {
        playerType = intent.getIntExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra("com.GalviTia.Jim.extra.TRACK_INDEX", currentIndex);

        if (index == currentIndex && isPrepared()) {
            play();
        } else if (index != currentIndex || playbackState != PlaybackState.Preparing) {
            playItem(playlist != null ? playlist.getItem(index) : null, index,
                    intent.getIntExtra("com.GalviTia.Jim.extra.SEEK_TO", 0));
        }
    }

    /**
     * Plays the URL that the intent's data holds, as an item outside the playlist.
     */
    void handleUrlIntent(Intent intent) {
        String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            playItem(new AudioItem(url, url, "", "", "", "", 0, getSourceType()), -1, 0);
        }
    }

    /**
     * Asks for the focus on every call and keeps the answer in focusState.
     */
    void requestAudioFocus() {
        if (focusManager != null) {
            focusState = focusManager.requestFocus(AudioManager.STREAM_MUSIC) ?
                    AudioFocus.Focused : AudioFocus.NoFocus;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
        if (autoPlay) {
            skip();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: the player calls no completion listener after it.
        return true;
    }

    /**
     * Resumes a paused item.
     */
    private void play() {
        if (playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            if (focusState == AudioFocus.Focused) {
                startPlaying();
            }
        }
    }

    /**
     * Pauses a prepared item. With leaveForeground the service leaves the foreground (the user's
     * pause); without it, it stays there for a resume that is to follow (pauseIfPlaying).
     */
    void pause(boolean leaveForeground) {
        if (controller != null && controller.supports(PlaybackController.PlaybackCommand.PAUSE)) {
            setPlaybackState(PlaybackState.Paused);
            broadcastPosition();
            setNotificationText(getTitle());
            updateNotification();
            if (leaveForeground) {
                // The notification stays, so the paused item can still be seen.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Acts on the intent as on PLAY, only while paused.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            handlePlayIntent(intent);
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    /**
     * Plays the next item of the playlist, or stops after the last one.
     */
    void skip() {
        if (playlist != null && playlist.isValidIndex(currentIndex + 1)) {
            playItem(playlist.getItem(currentIndex + 1), currentIndex + 1, 0);
        } else {
            stop();
        }
    }

    /**
     * Goes back to the start of the loaded item.
     */
    void rewind() {
        seekTo(0);
    }

    void seekTo(int position) {
        if (controller != null && controller.supports(PlaybackController.PlaybackCommand.SEEK_TO)) {
            controller.seekTo(position);
        }
    }

    /**
     * Sets the playlist whose items TRACK_INDEX names. Another playlist (not the same one in
     * another object) ends the playback of the current one, whose indices mean other tracks.
     */
    void setPlaylist(Playlist playlist) {
        if (this.playlist != null && !this.playlist.isSamePlaylist(playlist)) {
            stop();
            setCurrentIndex(-1);
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.currentIndex = currentIndex;
            playlist.state = playbackState;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    int getPlayerType() {
        return playerType;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * Position of the loaded item in milliseconds, 0 when none is prepared.
     */
    int getPosition() {
        return controller != null ? controller.getPosition() : 0;
    }

    /**
     * Duration of the loaded item in milliseconds, 0 when none is prepared.
     */
    int getDuration() {
        return controller != null ? controller.getDuration() : 0;
    }

    /**
     * The loaded item; an item with an empty uri when none was loaded.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : NO_ITEM;
    }

    String getTitle() {
        return getCurrentItem().title;
    }

    boolean isDownloadedTrack() {
        return currentItem != null && (fromCache || currentItem.isDownloaded());
    }

    boolean isStreamingTrack() {
        return currentItem != null && !fromCache && (currentItem.isStreaming() || currentItem.isDownloadable());
    }

    /**
     * Enters the state, starting, pausing or releasing the player, stores it as the loaded item's
     * cache status, and broadcasts it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }

        if (state == PlaybackState.Playing) {
            controller.start();
            storeCacheStatus(fromCache ? CacheStatus.PLAYING : CacheStatus.STREAMING);
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, 1000);
            onPlaybackStart();
        } else if (state == PlaybackState.Paused) {
            controller.pause();
            storeCacheStatus(CacheStatus.PAUSED);
            onPlaybackPause();
        } else if (state == PlaybackState.Stopped) {
            releasePlayer();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            // A pause may have left the notification detached from the service.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getServiceType());
            if (focusManager != null) {
                focusManager.abandonFocus();
            }
            focusState = AudioFocus.NoFocus;
            storeCacheStatus(CacheStatus.STOPPED);
            onPlaybackStop();
        }

        Intent broadcastIntent = newBroadcast("com.GalviTia.Jim.broadcast.STATE_CHANGED");
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.STATE", state.name());
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", playerType);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the text that the notification shows, and tells the receivers that it changed.
     */
    void setNotificationText(String text) {
        notificationText = text;
        sendBroadcast(newBroadcast("com.GalviTia.Jim.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * Shows the notification text; while playing, as the foreground notification.
     */
    void updateNotification() {
        Notification notification = new NotificationCompat.Builder(this, "com.GalviTia.Jim.channel.PLAYBACK")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .build();

        if (playbackState == PlaybackState.Playing) {
            startForeground(getServiceType(), notification);
        } else {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getServiceType(), notification);
        }
    }

    private void startPlaying() {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Loads the item into a new player, which calls onPrepared when it can play. Nothing happens
     * without an item or when the audio focus is refused.
     */
    private void playItem(AudioItem item, int index, int seekTo) {
        if (item == null) {
            return;
        }
        requestAudioFocus();
        if (focusState != AudioFocus.Focused) {
            return;
        }

        releasePlayer();
        // The item that was loaded stops playing.
        storeCacheStatus(CacheStatus.STOPPED);
        currentItem = item;
        setCurrentIndex(index);

        String source = item.uri;
        fromCache = false;
        if (cache != null && cache.hasFile(item.uri) && new File(cache.getLocalPath(item.uri)).exists()) {
            source = cache.getLocalPath(item.uri);
            fromCache = true;
        }

        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(this, Uri.parse(source));
        } catch (IOException e) {
            player.release();
            fail();
            return;
        }
        controller = new PlaybackController(player, seekTo);
        onUrlLoaded(source);
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void setCurrentIndex(int index) {
        if (playlist != null) {
            playlist.currentIndex = index;
        }
        if (index != currentIndex) {
            currentIndex = index;
            Intent broadcastIntent = newBroadcast("com.GalviTia.Jim.broadcast.TRACK_CHANGED");
            broadcastIntent.putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", index);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Stores the playback status of the loaded item in the cache, where the item has an entry.
     */
    private void storeCacheStatus(CacheStatus status) {
        if (cache != null && currentItem != null && cache.hasEntry(currentItem.uri)) {
            cache.setStatus(currentItem.uri, status);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressRunnable);
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }

    /**
     * The player could not load or play the item: ERROR, then Stopped.
     */
    private void fail() {
        sendBroadcast(newBroadcast("com.GalviTia.Jim.broadcast.ERROR"));
        setPlaybackState(PlaybackState.Stopped);
    }

    private void broadcastPosition() {
        Intent broadcastIntent = newBroadcast("com.GalviTia.Jim.broadcast.POSITION_CHANGED");
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILE", getCurrentItem().uri);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.SEEK_POSITION", getPosition());
        sendBroadcast(broadcastIntent);
    }

    private Intent newBroadcast(String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }
}
