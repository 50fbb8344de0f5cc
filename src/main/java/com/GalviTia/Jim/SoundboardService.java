/*
 * Specializes AudioService for downloaded soundboard clips. It defines its own action strings, and
 * onStartCommand matches incoming intents against them to call the base service's play, pause,
 * skip, stop, rewind and URL handlers. Playing again while a clip is already playing restarts it
 * from zero. Audio focus is requested only when it is not already held. Once the player is
 * prepared, the state and the notification are updated to playing. Clients bind through a
 * ServiceBinder.
 */
package com.GalviTia.Jim;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Soundboard audio playback service
 */
public class SoundboardService extends AudioService {

    /* package */
    final static String PLAY = "com.GalviTia.Jim.soundboard.action.PLAY";
    final static String PLAY_IF_PAUSED = "com.GalviTia.Jim.soundboard.action.PLAY_IF_PAUSED";
    final static String PAUSE = "com.GalviTia.Jim.soundboard.action.PAUSE";
    final static String PAUSE_IF_PLAYING = "com.GalviTia.Jim.soundboard.action.PAUSE_IF_PLAYING";
    final static String STOP = "com.GalviTia.Jim.soundboard.action.STOP";
    final static String SKIP = "com.GalviTia.Jim.soundboard.action.SKIP";
    final static String REWIND = "com.GalviTia.Jim.soundboard.action.REWIND";
    final static String URL = "com.GalviTia.Jim.soundboard.action.URL";

    @Override
    public final String getPlayAction() {
        return PLAY;
    }

    @Override
    public final String getPauseAction() {
        return PAUSE;
    }

    @Override
    public final String getStopAction() {
        return STOP;
    }

    @Override
    public final String getSkipAction() {
        return SKIP;
    }

    @Override
    public final String getRewindAction() {
        return REWIND;
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getSourceType() {
        return AudioItem.TYPE_DOWNLOADED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
        // to recreate the service after it is killed unless new intents arrive.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY.equals(action)) {
                handlePlayIntent(intent);
            } else if (PAUSE.equals(action)) {
                pause(true);
            } else if (SKIP.equals(action)) {
                skip();
            } else if (STOP.equals(action)) {
                stop();
            } else if (REWIND.equals(action)) {
                rewind();
            } else if (URL.equals(action)) {
                handleUrlIntent(intent);
            } else if (PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    // The following hooks are intentionally no-ops for the soundboard.

    @Override
    protected final void onProgress(String title, long time) {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onUrlLoaded(String url) {
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    final void handlePlayIntent(Intent intent) {
        // Restart from the beginning if already playing
        if (playbackState == AudioService.PlaybackState.Playing && controller != null &&
                controller.supports(PlaybackController.PlaybackCommand.SEEK_TO)) {
            controller.seekTo(0);
        }
        super.handlePlayIntent(intent);
    }

    @Override
    final void requestAudioFocus() {
        // Skips the request when focus is already held or there is no focus manager. If the
        // request is refused, focusState keeps its previous value, so a later call tries again.
        if (focusState != AudioFocus.Focused && focusManager != null) {
            if (focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocus.Focused;
            }
        }
    }

    /**
     * Returns a new ServiceBinder which enables communication between
     * a bound caller and the service
     *
     * @param intent the passed intent
     * @return ServiceBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // Builds the title followed by the playing string in parentheses.
        setNotificationText(getTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

}
