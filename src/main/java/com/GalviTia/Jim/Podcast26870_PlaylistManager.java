/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome twice: as a status name kept in private shared preferences, and as a
 * broadcast intent. A load reads a file through a loader, checks its timestamp against a maximum
 * age and, when fresh, publishes the result into a process-wide static playlist. An expand builds
 * a new playlist from that static one plus four string-array resources, and can chain into a save.
 * A save writes the static playlist to an app-private file. Cancel requests arrive on the main
 * thread through onStartCommand and reach the worker's loader and expander through volatile
 * fields. Expanding and saving need a current playlist, set either by an earlier load or by
 * setCurrentPlaylist.
 */
package com.GalviTia.Jim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26870_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the last status. readStatus reads it with any context, so
     * components can poll progress without talking to the service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.GalviTia.Jim.Podcast26870.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    private static final String INTENT_ACTION_BASE = "com.GalviTia.Jim.Podcast26870.PlaylistManager.action.";

    /**
     * Request actions. LOAD needs FILENAME; EXPAND needs the four resource-id extras; SAVE needs
     * FILENAME; CANCEL needs none.
     */
    public static final String INTENT_ACTION_LOAD = INTENT_ACTION_BASE + "LOAD";
    public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_BASE + "EXPAND";
    public static final String INTENT_ACTION_SAVE = INTENT_ACTION_BASE + "SAVE";
    public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_BASE + "CANCEL";

    public static final String INTENT_EXTRA_FILENAME = "com.GalviTia.Jim.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.GalviTia.Jim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.GalviTia.Jim.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.GalviTia.Jim.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.GalviTia.Jim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.GalviTia.Jim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.GalviTia.Jim.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = "com.GalviTia.Jim.PlaylistManager.extra.STATUS";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.GalviTia.Jim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_INTENT_BASE = "com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.";

    /**
     * Result broadcasts. Every one is sent with CATEGORY_DEFAULT; the NOT_LOADED and ERROR
     * broadcasts also carry the status name in INTENT_EXTRA_STATUS.
     */
    public static final String BROADCAST_INTENT_PLAYLIST_LOADED = BROADCAST_INTENT_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_INTENT_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_INTENT_PLAYLIST_EXPANDED = BROADCAST_INTENT_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_INTENT_PLAYLIST_SAVED = BROADCAST_INTENT_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_INTENT_ERROR = BROADCAST_INTENT_BASE + "ERROR";

    /**
     * In-memory copy of the last status written by saveStatus. It is written on the worker thread
     * and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, which is destroyed once its queue is
     * empty. Later expand and save requests, and getCurrentPlaylist, read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL and never cleared, so for the rest of this instance's life every load
     * result is discarded and every expand is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Current loader, shared by loads and saves, so that a cancel or onDestroy on the main thread
     * can flag it while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Podcast26870_PlaylistManager() {
        super("Podcast26870_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service at once; onDestroy then runs with the cancel flags already
                // set, and the worker checks them when its current call returns.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Cancel the playlist loader, but never interrupt a save
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistLoader.LoadState.IDLE ||
                playlistFile.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Only IDLE or RUNNING loaders are flagged, so a DONE or FAILED state from a finished
            // run is kept for the worker's result checks.
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel the playlist expander
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.IDLE || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        // Finish up
        super.onDestroy();
    }

    /**
     * Returns the playlist held in memory for this process, or null if none has been loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist; the next expand or save in this process works on the new
     * value.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
            String statusName = prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * These helpers read the persisted status. EXPANDING, for example, stays stored from the start
     * of an expand until that branch writes EXPANDED or an error or cancel status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);
        return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            boolean doSave;
            final String action = intent.getAction();

            if (INTENT_ACTION_LOAD.equals(action)) {

                saveStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A missing or empty filename is rejected before any loader is created; the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns. It discards even a
                    // successfully loaded playlist and overwrites any FRESH status that
                    // loadPlaylist has just saved.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // Playlist is now loaded
                        currentPlaylist = newPlaylist;

                        result.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    } else {
                        // No playlist and no cancel means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING in status; that value goes out in the extra, so receivers
                        // can tell an outdated file from a missing one.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(INTENT_EXTRA_STATUS, status.name());
                        result.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {

                saveStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // Local copy, so that a setCurrentPlaylist call during the expand cannot change
                // which playlist is expanded.
                Playlist currentPlaylistLocal = currentPlaylist;

                if (currentPlaylistLocal != null) {
                    String currentPlaylistIdLocal = currentPlaylistLocal.id;
                    // A missing extra leaves 0, and getStringArray(0) below throws
                    // Resources.NotFoundException, which this method does not catch.
                    int filesId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A null filename passes the empty-string test; in that case savePlaylist is
                    // still called and reports ERROR_SAVING.
                    doSave = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocal.id);
                    } else if (currentPlaylistLocal != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks runs on this thread.
                            expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] trackTitles = resources.getStringArray(titlesId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypeCodes = resources.getStringArray(trackTypesId);

                                // The expanded playlist keeps the current playlist's id, title and
                                // header fields; only the tracks come from the resource arrays.
                                expander.description = currentPlaylistLocal.description;
                                expander.author = currentPlaylistLocal.author;
                                expander.imageName = currentPlaylistLocal.imageName;
                                expander.link = currentPlaylistLocal.link;

                                newPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypeCodes).build();
                            }
                        }
                    }

                    // An expander cancelled mid-build wins over a built result: the new playlist
                    // is dropped and currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistIdLocal);
                    } else if (newPlaylist != null) {
                        // On success the broadcasts come in order: PLAYLIST_EXPANDED first, then,
                        // if doSave is set, PLAYLIST_SAVED or an error from savePlaylist, which
                        // also writes its own statuses.
                        saveStatus(PlaylistStatus.EXPANDED);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        result.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(result);

                        if (doSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistIdLocal);
                    }
                } else {
                    // No current playlist to expand; the error broadcast carries neither a
                    // filename nor an id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {

                saveStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (INTENT_ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand

            }
        }
    }

    /**
     * Returns a playlist only when the load completed and passed the age check; in every other
     * case it returns null, having saved a status that explains why. A cancelled load saves no
     * status here, because the caller writes CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Published to the field before load starts, so that a cancel arriving during the load can
        // flag it.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;

        if (playlistFile != null) {
            boolean loaded = false;
            try {
                // The time is captured before loading, so the duration of the load does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                loaded = (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistLoader.LoadState.FAILED);
                if (loaded) {
                    final long age = now - playlistFile.timestamp;
                    // maxAgeMillisecs of 0 or less turns the check off. Example: a maximum of
                    // 86400000 and a file written 25 h ago give an age of 90000000, which is
                    // greater than the maximum, so the status is STALE. A timestamp in the future
                    // gives a negative age, which is also treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = new Playlist(playlistFile, this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Wraps the playlist in a loader and writes it to an app-private file. With MODE_PRIVATE,
     * openFileOutput replaces any existing file of that name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which onDestroy checks so that it does
            // not flag a save in progress.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                boolean saved = false;
                DataOutputStream outStream = null;
                try {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                    try {
                        outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(outStream);
                        playlistFile.state = Playlist.PlaylistLoader.LoadState.DONE;
                        saved = true;
                    } catch (IOException ie) {
                        // The write failure is marked on the loader and then rethrown to the outer
                        // catch, which sends the error broadcast.
                        playlistFile.state = Playlist.PlaylistLoader.LoadState.FAILED;
                        throw ie;
                    } finally {
                        if (outStream != null) {
                            try {
                                outStream.flush();
                                outStream.close();
                                outStream = null;
                            } catch (IOException ie) {
                                outStream.close();
                                throw ie;
                            }
                        }
                    }
                    // Reached only when the write, flush and close all succeeded.
                    if (saved) {
                        saveStatus(PlaylistStatus.SAVED);
                        Intent result = new Intent();
                        result.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(INTENT_EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the current status name, which every caller sets just before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_INTENT_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(result);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; blocking is acceptable because it runs on the worker thread.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
}
