package com.GalviTia.Jim;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.GalviTia.Jim.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detailed view for an audio track.
 */
public class Podcast26870_Episode extends AndromoActivity {
    /**
     * Playlist index for this episode activity instance.
     */
    int activityIndex = -1;

    /**
     * Current track index within the playlist.
     */
    private int trackIndex = -1;

    /**
     * Indicates whether to show a share option.
     * <p>
     * Default behaviour is to show a Share icon in the action bar.
     */
    private boolean showShareAction = true;

    /**
     * Default play mode (streaming by default).
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Receives notifications from AudioService.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Audio controller service.
     */
    private AudioService audioService;
    /**
     * Indicates whether audio service binding has been requested and is pending.
     */
    private boolean audioBindRequested;
    /**
     * Indicates whether audio service is bound.
     */
    private boolean audioBound;

    /**
     * Listens for FileDownloader broadcasts.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receives notifications from AudioCacheService.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Audio cache service.
     */
    private AudioCacheService audioCache;
    /**
     * Indicates whether audio cache service binding has been requested and is pending.
     */
    private boolean cacheBindRequested;
    /**
     * Indicates whether audio cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Handler object for interacting with the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Indicates whether downloading is enabled.
     *
     * For this app, downloading is always enabled.
     */
    private static boolean downloadEnabled = true;

    /**
     * Color applied to the player buttons and texts.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Swatch color supplied for the toolbar.
     */
    private int swatchColor;

    /**
     * Listens for clicks on the Play button.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Listens for clicks on the Pause button.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Indicates whether the status text is shown in the next blink step.
     */
    private boolean blinkVisible;
    /**
     * Allows current status text to blink when the audio is paused.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text's visibility and the flag. With no time view the flag
            // is left as it is.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Current playlist reference.
     */
    private Playlist playlist;

    /**
     * Menu items.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;


    /**
     * Defines callbacks for service binding and passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder must be a ServiceBinder or this cast throws. The reference it yields may
            // be null, and then audioBound stays false.
            audioService = (AudioService) serviceBinder.service.get();

            if (audioService != null) {
                audioBound = true;
                // Sync with the newly-created or re-created service instance
                syncWithService();

                // With no playlist of its own, the activity adopts the service's playlist only if
                // the service runs player type 2 and the playlist was made for this class, matched
                // by full class name or by name fragment. The track shown is then the service's
                // current one.
                if (playlist == null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        // Try to detect a playlist from this activity
                        String startClassName = Podcast26870_Episode.this.getClass().getName();
                        if (startClassName.equals(servicePlaylist.className) ||
                                startClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                } else {
                    // Four cases decide which playlist wins. An empty service takes ours. The same
                    // playlist makes this activity adopt the service's object, so indices and
                    // state agree. A different playlist that is preparing, playing or paused is
                    // left alone. An idle different playlist is replaced by ours.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Set service's playlist to match ours
                        audioService.setPlaylist(playlist);
                        // The value 2 must match the PLAYER_TYPE extra sent with every START and
                        // PLAY intent. AudioServiceReceiver ignores STATE_CHANGED broadcasts that
                        // carry any other player type.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same basic playlist so update this activity's playlist object
                        // to match the service's current playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                            servicePlaylist.state == AudioService.PlaybackState.Playing ||
                            servicePlaylist.state == AudioService.PlaybackState.Paused) {
                        // Service is playing/paused with a different playlist
                    } else {
                        // Service playlist is idle/stopped so set service playlist to match ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Update menu items
                    supportInvalidateOptionsMenu();

                    // If the audio of this track is paused then make the time text blink
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        // The time text blinks only when the paused item really is this track's
                        // item, not merely one at the same index.
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
        }

        // Called when the instance of AudioService is torn down or crashes
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Defines callbacks for service binding and passed to bindService().
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.service.get();
            // cacheBound is set before the null check. audioBound in the audio connection is set
            // only for a non-null service.
            cacheBound = true;

            if (audioCache != null) {
                // This file name must equal the one saved in onStop and the one checked by the
                // LOADED broadcast handler.
                audioCache.requestCache("Podcast26870_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        boolean playlistLoaded = false;

                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // If the service already has this track loaded, syncWithService shows
                            // the live position. The cached position is therefore restored only
                            // when it is not loaded.
                            playlistLoaded = (playlist.isSamePlaylist(servicePlaylist) &&
                                    audioService.currentIndex == trackIndex);
                        }

                        if (!playlistLoaded) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        // Called when the instance of AudioCacheService is torn down or crashes
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Seek bar for the current content.
     */
    private SeekBar seekBar;

    /**
     * Updates the seek bar with the playback position once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean updateSeekBar = false;

                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // The seek bar moves only when the service has this very track loaded.
                        // Otherwise the service position belongs to another episode.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (audioService.currentIndex == trackIndex) {
                                updateSeekBar = true;
                            }
                        }
                    }

                    if (updateSeekBar) {
                        int seekPos = audioService.getPosition();
                        // Zero or negative positions show as 0:00.
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormat.formatTime(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // The runnable reschedules itself every 1000 ms only while playing. A
                        // pause ends the loop and syncWithService starts it again. Clearing
                        // seekBar in onStop ends it at the next tick.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Indicates whether this is a detail activity.
     *
     * @return TRUE for this episode activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns the parent class names array for this activity's parent.
     *
     * @return An array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a title string representing this activity for tracking purposes.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26870_activity_title);
    }

    /**
     * Returns an activity type string for the analytics event category.
     *
     * @return A category label string for the analytics event.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Sets up the views, the activity index and the playlist for this activity.
     * @param bundle The saved instance state, if any.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Podcast26870_activity_title);

        // The views are found lazily, and updatePlaybackButtons reuses the same fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            // Find the position of this activity in the parent's class list
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;

            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int n = 0; n < classNames.length; n++) {
                    // The resource entries are relative class names. Prefixing the package name
                    // and comparing with the fully qualified parent class gives its position. If
                    // no entry matches, activityIndex stays -1.
                    if ("com.GalviTia.Jim.Podcast26870".equals(prefix + classNames[n])) {
                        foundIndex = n;
                        // The labelled break leaves both loops at the first match, so the first
                        // matching entry wins.
                        break search;
                    }
                }
            }

            activityIndex = foundIndex;
        }

        if (bundle != null) {
            // Bundle.getInt gives 0 when the key is missing. The restored index is displayed by
            // onStart, which runs after onCreate and loads trackIndex whenever it is not -1.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26870_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar theme's color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Initializes the options menu.
     * @param menu The menu to be initialized.
     * @return TRUE if the menu was configured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            // Make the menu item appear as an icon in the ActionBar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS puts Share in the action bar as an icon instead of the
                // overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepares the options menu for display.
     * @param menu The options menu.
     * @return TRUE if the options menu should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // If this episode is not the current track then show a menu item allowing the
                // user to navigate back to the current track
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Navigation back to the current track is offered only when the service holds our
                // playlist, a current track exists and this activity shows a different one.
                gotoTrackItem.setVisible((sameList && currentIndex != -1 && currentIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCache != null && playlist != null) {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean canDownload = false;
            // Here canDownload means a downloadable item with no cached file yet. Download and
            // cancel require it; delete requires the cached file instead.
            if (item != null && item.isDownloadable() && !audioCache.hasFile(fileUri)) {
                canDownload = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.hasFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called when a menu item is selected.
     * @param item The menu item that was selected.
     * @return False to proceed with the default options menu handling, true to consume the event
     * here (indicating that processing is complete and that no further handling is required).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));

                break;

            case R.id.share:
                String subject = "";
                // Without a playlist the subject is the activity title. With a playlist but no
                // item at trackIndex, the subject stays empty. Otherwise it is the title, then an
                // optional bracketed part built from author, subtitle and publication date, then a
                // space and the item URI. With none of the optional parts it is just the title, a
                // space and the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String info = "";
                        String title = audioItem.title;
                        String author = audioItem.author;
                        String subtitle = audioItem.subtitle;
                        String pubDate = audioItem.pubDate;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            info = title + " (";
                            if (hasAuthor) {
                                info += author;
                                if (hasSubtitle) {
                                    info += (", " + subtitle);
                                }

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short,
                                        // locale-formatted date with no time. A pubDate that
                                        // DateParser cannot parse adds nothing.
                                        info += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasSubtitle) {
                                info += subtitle;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        info += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasPubDate) {
                                // With neither author nor subtitle the date stands alone.
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    info += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            info += ")";
                        } else {
                            info = title;
                        }

                        info += " ";
                        info += audioItem.uri;

                        subject = info;
                    }
                } else {
                    subject = getTitle().toString();
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The whole subject is passed as the argument of the listening_to string resource.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(sendIntent);

                break;

            case R.id.stop:
                // Stop is sent only when the service holds this activity's playlist, so playback
                // from another playlist is never stopped from here.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.GalviTia.Jim.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                break;

            case R.id.download:
                // The last download argument mirrors the AUTOPLAY extra of the unbound branch:
                // false here stores the file without playing it.
                if (audioCache != null) {
                    // Bound to the AudioCacheService so update cache directly
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    // Service is not currently bound so send an Intent to the service to start
                    // the download (fire and forget)
                    Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;

            case R.id.cancel_download:
                // Cancelling needs the bound service. With no binding, this option does nothing.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }

                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.rewind:
                // Rewind resets the service position and the cached progress of the playlist's
                // current item. This activity's seek bar is reset only when that item is this
                // track, so another episode's bar keeps its position.
                if (isPlaylistActive()) {
                    // Rewind to beginning
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackLoaded()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;

            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    // Service is not currently bound so send an Intent to the service to start
                    // the deletion (fire and forget)
                    Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Callback to save the state of this activity.
     * @param bundle The Bundle object in which the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The "Track" key written after super is read back in onCreate.
        super.onSaveInstanceState(bundle);

        // Save the current track index
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Restores a previously saved instance state.
     * @param bundle The Bundle object that was saved.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Restore the previous state
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Called when the Activity becomes visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore the existing playlist if any exists
        if (playlist == null) {
            playlist = Podcast26870_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A track already chosen, whether restored or kept from an earlier start, wins over
            // the intent's TRACK_INDEX. Returning to the activity therefore keeps the episode the
            // user last moved to.
            if (trackIndex != -1) {
                // Load the current track
                loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        // Load the current track specified in the calling intent
                        loadTrack(index);
                    }
                }
            }
        }

        // Play mode may have changed so reload it here
        playMode = PodcastPreferences.getPlayMode(this);

        // The requested flag stops a second bindService while the first is still pending. onStop
        // unbinds and clears both flags, whether or not the connection has been made.
        if (!audioBound && !audioBindRequested) {
            // Bind to AudioService
            audioBindRequested = true;

            // The START intent carries player type 2 so that the bound service is set up for this
            // player.
            Intent intent = new Intent("com.GalviTia.Jim.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Send current player type info to service
            intent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // Bind to AudioCacheService
            cacheBindRequested = true;

            Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers registered here are unregistered in onStop. The null checks keep exactly one
        // registration of each per visible period.
        if (audioReceiver == null) {
            // Prepare a filter for Intents from AudioService
            IntentFilter intentFilter = new IntentFilter("com.GalviTia.Jim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.GalviTia.Jim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.GalviTia.Jim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.GalviTia.Jim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.GalviTia.Jim.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            // Instantiate the broadcast receiver for listening to state changes from AudioService
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register the AudioService receiver
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            // Prepare a filter for Intents from FileDownloader
            IntentFilter intentFilter = new IntentFilter("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            // Instantiate the broadcast receiver for listening to download events
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the FileDownloader receiver
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Prepare a filter for Intents from AudioCacheService
            IntentFilter intentFilter = new IntentFilter("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.GalviTia.Jim.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            // Instantiate the broadcast receiver for listening to cache events
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Register the AudioCacheService receiver
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // This usually runs before the services connect, so it mostly just looks up the seek bar.
        // The full sync happens again in onServiceConnected.
        syncWithService();
    }

    /**
     * Called when the user returns to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Called when the activity goes into the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handle the Intent that started this activity.
     * @param intent The new Intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls see this intent's TRACK_INDEX instead of the
        // first one. The playlist is replaced only when the manager currently holds one.
        if (intent != null) {
            // Make sure the most up-to-date intent is available from getIntent()
            setIntent(intent);

            // Use the current playlist, if one exists
            Playlist playlist = Podcast26870_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                // Load the current track specified in the calling intent
                loadTrack(index);
            }
        }
    }

    /**
     * Called when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when this activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved on every stop. When unbound, the SAVE_CACHE intent asks the service
        // to save it under the same file name.
        if (audioCache != null) {
            audioCache.saveCache("Podcast26870_cache.dat");
        } else {
            // Service is not currently bound so send an Intent to the service to save the cache
            // (fire and forget)
            Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.GalviTia.Jim.extra.FILENAME", "Podcast26870_cache.dat");
            startService(intent);
        }

        // Every requested binding is undone, connected or not. The flags and the reference are
        // reset so that the next onStart binds again.
        if (audioBindRequested) {
            // Disconnect from AudioService
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            // Disconnect from AudioCacheService
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            // Unregister the AudioService receiver
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            // Unregister the FileDownloader receiver
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            // Unregister the AudioCacheService receiver
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references forces a fresh lookup after a restart. It also makes
        // progressRunnable stop at its next tick, since it checks seekBar for null.
        statusView = null;
        seekBar = null;
    }

    /**
     * Applies the toolbar swatch colors to the player views.
     *
     * @param color The swatch color, or -1 if none.
     * @param overlayColor The color for buttons and texts, or -1 to use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int overlayColor) {
        // -1 means no swatch was produced, and then only the overlay color is applied.
        if (color != -1) {
            // Swatch colors are being used. Set the episode header background colour.
            swatchColor = color;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }

            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(overlayColor);
    }

    /**
     * Applies a color to the player buttons and texts.
     *
     * @param color A custom color value, or -1 to use the toolbar theme's color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Color is unspecified so retrieve the appropriate color based on theme
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the theme gives no toolbar_theme style, toolbarColor keeps its current value,
            // which is the field default on the first call.
            if (styleResId != 0) {
                int colorResId = ThemeUtils.getThemeResourceId(this, styleResId);
                toolbarColor = ThemeUtils.getColorValue(colorResId);
            }
        } else {
            toolbarColor = color;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints toolbarColor over the icon's shape and keeps the icon's alpha.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * Sets the layout for this activity.
     */
    @Override
    protected void setContentView() {
        // Configure the main content view for this activity
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Indicates whether the parent is reachable or not.
     * @return TRUE if the parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    /**
     * ParentChecker instance for determining whether the parent is reachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Indicates whether this activity can display its app Toolbar.
     * @return TRUE for activities that can display a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicates whether the app handles its own window color.
     * @return FALSE for this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Finishes this activity when Back is pressed.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Called when context menu creation is requested for a view specified with
     * registerForContextMenu().
     *
     * @param menu The context menu that is being built.
     * @param v The view for which the context menu is being built.
     * @param menuInfo Extra information about the item for which the context menu is being built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                // Populate the menu items depending on the current playback status and any
                // associated cache status
                AudioItem item = playlist.getItem(trackIndex);

                // The first branch covers downloadable items with no cached file. Anything already
                // cached or not downloadable gets only play, pause and stop options.
                if (item != null && item.isDownloadable() && !audioCache.hasFile(getCurrentUri())) {
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        // This track has not yet been downloaded, so offer the option of downloading
                        // and playing straight away
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        // Offer the option to download a local copy only
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused
                    String fileUri = getCurrentUri();
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(fileUri);
                        // Streaming is left out while the file is streaming, downloading,
                        // downloaded, playing or paused. This list differs from canDownload, which
                        // allows STREAMING and PAUSED but rules out QUEUED.
                        if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED) {
                            canStream = true;
                        }
                    }

                    if (canStream) {
                        // Offer an option to stream the track immediately
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackLoaded() is only true with a bound service, so audioService
                    // can be dereferenced inside this block.
                    if (isCurrentTrackLoaded()) {
                        if (audioService.isPlaying()) {
                            // Offer an option to pause playback for this item
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentTrackLoaded()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            // Offer an option to stop playback for this item
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // This track has already been downloaded, so just offer the option to play it
                    // or pause it
                    if (audioService != null) {
                        if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
                            // Offer an option to begin playback for this item
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackLoaded() && audioService.isPlaying()) {
                            // Offer an option to pause playback for this item
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
                            // Offer an option to stop playback for this item
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Audio service is not bound, so only offer playback
                        if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
                            // Offer an option to begin playback for this item
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only once the seek bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Offer an option to rewind if the seek position has moved
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCache.hasFile(getCurrentUri())) {
                    // Offer an option to delete the local copy for this item
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The user has selected an item from the context menu.
     * @param item The MenuItem that was selected.
     * @return FALSE to allow normal menu processing to proceed, TRUE to consume the event here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            // The IDs 11 to 19 handled here are the ones added in onCreateContextMenu; keep both
            // lists in step.
            case 11:
                // Download and play the current item
                if (audioCache != null) {
                    // Bound to the AudioCacheService so update cache directly
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    // Service not bound so use an intent (fire and forget)
                    Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", true);
                    startService(intent);
                }

                break;

            case 12:
                // Download the current item
                if (audioCache != null) {
                    // Bound to the AudioCacheService so update cache directly
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    // Service is not currently bound so send an Intent to the service to start
                    // the download immediately (fire and forget)
                    Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;

            case 13:
                // Cancel the current download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }

                break;

            // Stream always uses STREAM, whatever the preference; option 15 uses the preferred
            // playMode.
            case 14:
                // Stream the current item
                playTrack(PlayMode.STREAM);

                break;

            case 15:
                // Play the current item
                playTrack(playMode);

                break;

            case 16:
                // Pause the current item
                if (isCurrentTrackLoaded()) {
                    pausePlayback();
                }

                break;

            case 17:
                // Stop playback for this item
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.GalviTia.Jim.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                break;

            case 18:
                // Rewind to the beginning of the current item
                if (isPlaylistActive()) {
                    // Rewind to beginning
                    audioService.seekTo(0);

                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackLoaded()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;

            case 19:
                // Delete the downloaded file for this item
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    // Service is not currently bound so send an Intent to the service to
                    // start the file deletion (fire and forget)
                    Intent intent = new Intent("com.GalviTia.Jim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                break;

            default:
                result = super.onContextItemSelected(item);

                break;
        }

        return result;
    }

    /**
     * Adds a menu item, if it hasn't already been added to the menu.
     * @param menu The menu to which to add a menu item.
     * @param itemId The unique ID for the item.
     * @param titleResId The item title string resource ID.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        // Adding only when the ID is absent keeps an option from showing twice when several
        // conditions ask for it.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Indicates whether the file is neither queued, downloading, downloaded nor playing.
     * @param fileUri The current file URI.
     * @return TRUE if the file is available for download, FALSE otherwise.
     */
    private boolean canDownload(String fileUri) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileUri);
            // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download. Any other status,
            // NONE included, allows one. With no bound cache the answer is always false.
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Indicates whether this episode activity is the current track in the current playlist.
     * @return TRUE if this is the current track in the current playlist.
     */
    private boolean isCurrentTrackLoaded() {
        // This only checks that the service holds this playlist with this track loaded. It is
        // also true while paused or stopped on this track, so callers that need real playback
        // combine it with audioService.isPlaying(). A true result implies audioService is non-null.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    /**
     * Indicates whether this episode activity's playlist is the current playlist.
     * @return TRUE if this episode activity's playlist is the current playlist, FALSE otherwise.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Loads the track with the given index into the views.
     * @param index The track index within the playlist.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // trackIndex changes only when the index resolves to an item. Otherwise every view
                // keeps the previous track.
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String dateText;
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date date = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // The date is shown as a relative span to now, at one-minute resolution.
                        // For example, a date three days back reads as a short "days ago" text. A
                        // date DateParser cannot read is shown as its raw pubDate text.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.pubDate;
                    }
                } else {
                    dateText = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Track numbers are shown from 1. Index 0 in a list of 12 passes 1 and 12 to
                    // x_of_y.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view entirely rather than showing a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);
                // The cache status is shown first, then the stored position, so a track not loaded
                // in the player opens where it was left.
                restoreCachedProgress(item.uri);

                if (item.duration > 0) {
                    setTotalTimeText(TimeFormat.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The item duration is in seconds and the seek bar works in milliseconds,
                        // so 95 s gives a max of 95000. Items without a duration keep the previous
                        // max until syncWithService sets it from the service.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateCurrentTrackMenuItem();
                updateMenuItems();

                if (audioService != null) {
                    updatePlaybackButtons(audioService.isPlaying());

                    // This block mirrors updatePlaybackState; keep the two in step.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showStatus(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable() &&
                                    (audioCache == null || !audioCache.hasFile(currentItem.uri))) {
                                // The buffering text appears only for downloadable items not yet
                                // in the cache. A cached file shows no buffering text while
                                // preparing.
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the buttons and status for a new playback state of the current track.
     * @param state The new playback state.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlaybackButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            syncWithService();
            stopBlinking();
            showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showStatus(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() &&
                        (audioCache == null || !audioCache.hasFile(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Plays the current content track.
     * @param playMode The playback mode.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets our playlist before the PLAY intent is sent, so the TRACK_INDEX in
            // that intent refers to this playlist.
            if (audioService != null) {
                // Set the playlist on the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Downloaded or streaming items go straight to the service, and local items need
                // nothing here. Downloadable items either play from the cache, stream or start a
                // download, depending on the cache and playMode.
                if (item.isDownloaded() || item.isStreaming()) {
                    Intent intent = new Intent("com.GalviTia.Jim.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", trackIndex);
                    // Send current player type info to service
                    intent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2);

                    // The seek bar position, in milliseconds, is both the start point and the
                    // stored progress, so playback starts where the bar sits.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.GalviTia.Jim.extra.SEEK_TO", seekPosition);

                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, seekPosition);
                    }

                    showStatus(CacheStatus.PLAYING);

                    startAndBind(intent);
                } else if (item.isLocal()) {
                    // Nothing to do for local files
                } else if (item.isDownloadable()) {
                    if (audioCache != null) {
                        if (audioCache.hasFile(item.uri)) {
                            // The file is in the cache so play it
                            Intent intent = new Intent("com.GalviTia.Jim.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", trackIndex);
                            // Send current player type info to service
                            intent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.GalviTia.Jim.extra.SEEK_TO", seekPosition);

                            audioCache.setProgress(item.uri, seekPosition);

                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                    audioService.isStreamingTrack()) {
                                // The track is still being streamed
                                showStatus(CacheStatus.STREAMING);
                            } else {
                                // Update the status
                                showStatus(CacheStatus.PLAYING);
                            }

                            startAndBind(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            // Stream the track
                            Intent intent = new Intent("com.GalviTia.Jim.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", trackIndex);
                            // Send current player type info to service
                            intent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2);

                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.GalviTia.Jim.extra.SEEK_TO", seekPosition);

                            // audioCache is non-null here because of the enclosing check.
                            audioCache.setProgress(item.uri, seekPosition);

                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                    audioService.isDownloadedTrack()) {
                                // A stream may have been downloaded and is ready for playback, so
                                // just update the text
                                showStatus(CacheStatus.PLAYING);
                            } else {
                                // Update the status
                                showStatus(CacheStatus.STREAMING);
                            }

                            startAndBind(intent);
                        } else if (canDownload(item.uri)) {
                            // Download the track
                            String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // A download is refused with a message when external storage is
                                // not available.
                                if (ExternalStorageChecker.isAvailable()) {
                                    audioCache.setProgress(item.uri, getSeekPosition());

                                    // download returns false when it could not start. Its last
                                    // argument asks for playback afterwards, which the DOWNLOADED
                                    // broadcast handles through its AUTOPLAY flag.
                                    if (!audioCache.download(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Updates the Play and Pause buttons.
     * @param playing TRUE if currently playing.
     */
    private void updatePlaybackButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // The whole button area acts as a toggle: while playing a tap pauses, otherwise it
            // plays. Only the matching button is visible.
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Indicates whether the file is queued or downloading.
     * @param fileUri The file URI.
     * @return TRUE if the file is queued or downloading.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Pauses playback of the current content file.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Pausing happens only when the service has this track loaded. The cache gets PAUSED
            // before the PAUSE intent is sent.
            boolean playbackStarted = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentIndex == trackIndex);

            if (playbackStarted) {
                // Update the cache status
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.GalviTia.Jim.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                // Pause goes through startService, so it reaches the service whether or not this
                // activity is bound.
                startService(intent);
            }
        }
    }

    /**
     * Indicates whether a file with the provided URI is currently loaded.
     * @param uri The content URI.
     * @return TRUE if the file with the provided URI is currently loaded.
     */
    private boolean isCurrentUri(String uri) {
        // A null or empty URI never counts as current.
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * Returns the current URI.
     * @return The current URI.
     */
    private String getCurrentUri() {
        // With no playlist, or a trackIndex that addresses no item, the result is an empty
        // string. isCurrentUri and the receivers' non-empty checks never match an empty string.
        return (playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "");
    }

    /**
     * Receives notifications from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.GalviTia.Jim.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.GalviTia.Jim.extra.STATE");
                int playerType = intent.getIntExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.GalviTia.Jim.extra.CURRENT_ITEM");

                // The new state is applied only when the broadcast comes from this player type and
                // concerns the playlist's current item while that item is the one shown here. Any
                // other state change means this track is not the loaded one, so the else branch
                // puts the view back to its stopped look.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, since Enum.valueOf
                    // throws on an unknown name and on null.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateCurrentTrackMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            } else if ("com.GalviTia.Jim.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.GalviTia.Jim.extra.FILE");
                if (isCurrentUri(fileUri)) {
                    // Positions are matched by file URI. Each one is also stored in the cache, so
                    // it survives leaving the episode.
                    int seekPosition = intent.getIntExtra("com.GalviTia.Jim.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                    }

                    if (audioCache != null) {
                        audioCache.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("com.GalviTia.Jim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown here
            } else if ("com.GalviTia.Jim.broadcast.TRACK_CHANGED".equals(action)) {
                // The view follows the service to its new track. A missing extra gives -1, and an
                // index that resolves to no item leaves the view unchanged through loadTrack.
                int trackIndex = intent.getIntExtra("com.GalviTia.Jim.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast26870_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.GalviTia.Jim.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Restores the cached play position of a file into the seek bar.
     * @param fileUri The current content file URI.
     */
    private void restoreCachedProgress(String fileUri) {
        if (audioCache != null) {
            // Restore last play position and update seek bar
            int seekPosition = audioCache.getProgress(fileUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                }
            }
        }
    }

    /**
     * Receives notifications from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.GalviTia.Jim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.GalviTia.Jim.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.GalviTia.Jim.extra.TOTAL_BYTES", 0);

                        // Without a known total size, only the byte count is shown and the
                        // progress bar is left as it is.
                        if (totalBytes > 0) {
                            setStatusText(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through toKilobytes, because ProgressBar takes
                            // int values.
                            int progress = TimeFormat.toKilobytes(progressBytes);
                            int max = TimeFormat.toKilobytes(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides once progress reaches max.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormat.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.GalviTia.Jim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showStatus(CacheStatus.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.GalviTia.Jim.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheStatus.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Sets the status text view.
     * @param status The CacheStatus currently associated with the content file.
     */
    private void showStatus(CacheStatus status) {
        // The view is looked up lazily because onStop clears the reference.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        // STOPPED and READY show no text at all.
        if (statusView != null) {
            // Hide ready and stopped statuses
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
                // Set text resource based on new status
                statusView.setText(status.getText(this));
            }
        }
    }

    /**
     * Receives notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.GalviTia.Jim.AudioCache.broadcast.LOADED".equals(action)) {
                // The contents of the AudioCacheService have been loaded
                String saveFile = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");
                // Only the cache file this activity uses triggers a menu refresh.
                if (saveFile != null && saveFile.equals("Podcast26870_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Update the download menu
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.GalviTia.Jim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download operation completed (or file was already present in cache)

                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();

                        // With AUTOPLAY, the finished download starts playing this track. Unlike
                        // playTrack, no SEEK_TO is sent here.
                        boolean play = intent.getBooleanExtra("com.GalviTia.Jim.extra.AUTOPLAY", false);
                        if (play) {
                            // The autoplay flag is set so start playback
                            Intent serviceIntent = new Intent("com.GalviTia.Jim.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            showStatus(CacheStatus.PLAYING);
                            storeCacheStatus(fromUri, CacheStatus.PLAYING);

                            serviceIntent.putExtra("com.GalviTia.Jim.extra.TRACK_INDEX", trackIndex);
                            // Send current player type info to service
                            serviceIntent.putExtra("com.GalviTia.Jim.extra.PLAYER_TYPE", 2);
                            startAndBind(serviceIntent);
                        } else {
                            showStatus(CacheStatus.DOWNLOADED);
                            storeCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.DELETED".equals(action)) {
                // Delete operation completed
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Set the status to deleted until the timer updates it
                        setStatusText(context.getString(R.string.status_deleted));

                        // After 4500 ms the deleted message gives way to the live state. That is
                        // the playback state if the service is bound and playing or paused,
                        // otherwise the cache status. The runnable reads the fields when it runs,
                        // so it uses whichever services are bound at that moment.
                        if (handler != null) {
                            // Prepare to restore the original status after a few seconds
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCache != null) {
                                                showStatus(audioCache.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCache != null) {
                                            showStatus(audioCache.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast26870_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download operation was cancelled
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showStatus(CacheStatus.CANCELLED);

                        updateMenuItems();
                    }
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.ERROR".equals(action)) {
                // Error while attempting a cache operation
                String fromUri = intent.getStringExtra("com.GalviTia.Jim.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.GalviTia.Jim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the status of the current episode
                String fileUri = intent.getStringExtra("com.GalviTia.Jim.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentUri())) {
                        String value = intent.getStringExtra("com.GalviTia.Jim.extra.STATUS");
                        if (value != null) {
                            // The STATUS extra must name a CacheStatus constant, since
                            // Enum.valueOf throws on an unknown name.
                            CacheStatus status = CacheStatus.valueOf(value);

                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a cache status for a file, together with the playback position if known.
     * @param fileUri The file URI.
     * @param status The status to store.
     */
    private void storeCacheStatus(String fileUri, CacheStatus status) {
        // Nothing is stored without a URI, a bound cache and a playlist.
        if (fileUri != null && audioCache != null && playlist != null) {
            int position;
            if (audioService != null) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }

            // -1 marks an unbound audio service, and then only the status is stored, without a
            // position.
            if (position != -1) {
                audioCache.setProgressWithStatus(fileUri, position, status);
            } else {
                audioCache.setStatus(fileUri, status);
            }
        }
    }

    /**
     * Updates menu items.
     */
    private void updateMenuItems() {
        boolean refreshOptionsMenu = false;

        if (audioCache != null && playlist != null) {
            String fileUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean canDownload = false;
            if (item != null && item.isDownloadable() && !audioCache.hasFile(fileUri)) {
                canDownload = true;
            }

            if (downloadItem != null) {
                boolean visible = canDownload && canDownload(fileUri);
                // Visibility is set, and the menu invalidated, only when a value really changed.
                // This avoids rebuilding the menu on every progress broadcast.
                if (downloadItem.isVisible() != visible) {
                    downloadItem.setVisible(visible);
                    refreshOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED.
                boolean visible = canDownload && audioCache.getStatus(fileUri) == CacheStatus.DOWNLOADING;
                if (cancelDownloadItem.isVisible() != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refreshOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = item != null && item.isDownloadable() && audioCache.hasFile(getCurrentUri());
                if (deleteItem.isVisible() != visible) {
                    deleteItem.setVisible(visible);
                    refreshOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refreshOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refreshOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refreshOptionsMenu = true;
                }
            }
        }

        // Update menu items
        if (refreshOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the visibility of the Go To Current Episode menu item.
     */
    private void updateCurrentTrackMenuItem() {
        if (gotoTrackItem != null) {
            // The item is shown when the service is bound, a track is chosen, our playlist is
            // active and its current track differs from this one. The menu is invalidated only
            // when that visibility flips.
            if (gotoTrackItem.isVisible() != (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex))) {
                gotoTrackItem.setVisible(audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));

                // Update menu items
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets status text.
     * @param s The status text.
     */
    private void setStatusText(String s) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(s);
        }
    }

    /**
     * Resets the play time back to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Starts the audio service, binding to it if required.
     */
    private void startAndBind(Intent intent) {
        // startService comes first, so the service keeps running as a started service after onStop
        // unbinds. Binding happens only when not bound yet; otherwise the UI is just synced.
        startService(intent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Performs a Player UI sync with the audio service.
     */
    private void syncWithService() {
        // The seek bar is looked up again on every sync, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean seekBarAttached = false;

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                seekBarAttached = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentIndex == trackIndex);
            }

            // The service position is used only when the service is prepared and holds this track.
            // Its duration, in milliseconds, then replaces the max set from the feed in loadTrack.
            // Otherwise this episode's cached progress is shown.
            if (audioService.isPrepared() && seekBarAttached) {
                // Showing an episode that is currently loaded into the player
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormat.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Restart the once-a-second progress loop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // A different episode has been selected whilst something else is still loaded
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCache != null && item != null) {
                    int seekPos = audioCache.getProgress(item.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here; setProgress calls from code also fire this
                    // listener with fromUser false. A drag seeks the service only when this track
                    // is loaded, but the time text and cached progress always follow the bar, so a
                    // later Play starts from there. While the audio service is unbound, drags
                    // change nothing but the bar.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean updateSeekBar = false;

                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                updateSeekBar = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentIndex == trackIndex);
                            }

                            if (updateSeekBar) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.formatTime(progress));

                            if (audioCache != null) {
                                audioCache.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            boolean playing = audioService.isPlaying() && isCurrentTrackLoaded();
            updatePlaybackButtons(playing);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private int getSeekPosition() {
        // With no seek bar the position is 0, so playback starts at the beginning.
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            // The running flag keeps repeated calls from posting the blink runnable more than
            // once.
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    private void stopBlinking() {
        // This needs currentTimeView. The time text is made visible again so it does not stay
        // hidden halfway through a blink.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshCacheStatus(String fileUri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(fileUri);

            showStatus(status);
        }
    }

    /**
     * Returns the cached status of a file, or the given default if the cache has none.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus status) {
        CacheStatus cached;
        if (audioCache != null) {
            cached = audioCache.getStatus(fileUri);
        } else {
            cached = CacheStatus.NONE;
        }

        // NONE means the cache has no entry for the file, and then the given default is used. For
        // example, an uncached file while the service plays shows PLAYING, and a downloaded one
        // shows its cached status.
        return (cached == CacheStatus.NONE ? status : cached);
    }

    /**
     * Play and Pause buttons.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Container of the playback buttons.
     */
    private View buttonsView;
    /**
     * Progress view for downloads.
     */
    private ProgressBar downloadProgress;
    /**
     * Time views used to display playback times.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Status view used to display playback status.
     */
    private TextView statusView;

    /**
     * Listens for clicks on the Play button.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
        }
    }

    /**
     * Listens for clicks on the Pause button.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
