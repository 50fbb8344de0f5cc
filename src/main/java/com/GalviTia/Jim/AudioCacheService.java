/*
 * Keeps a store of downloaded audio entries for the app and drives the download, save and load
 * work of three other services (FileDownloader, AudioCacheSaver, AudioCacheLoader) through
 * intents. Requests come in through onStartCommand or through the bound instance, and results come
 * back through three broadcast receivers. Those receivers update the store and re-broadcast each
 * result under an AudioCache action. Save and load are matched to their results by pending file
 * names. Switching to a different cache file saves the current one first and loads the queued name
 * only once that save reports back.
 */
package com.GalviTia.Jim;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.GalviTia.Jim.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method forwards to the wrapped cache field and returns a neutral value (empty
 * item or string, false, -1, NONE) when that field is null, which it becomes after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose contents are in the cache field. It is set only when a load
     * result arrives, and requestCache and onDestroy use it as the file to save into.
     */
    private String loadedName = "";
    /**
     * File name waiting to be loaded once the save started by requestCache reports back; empty
     * means nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Replaced wholesale by the parcelled map from a load result and set to null in onDestroy, so
     * callers must tolerate either.
     */
    private CacheStore cache = new AudioCacheMap(); // attach some empty cache to avoid NPEs
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside observer of status changes; the cache's own listener forwards to it after
     * broadcasting, so this may stay null.
     */
    private CacheListener listener;
    private boolean saving;
    /**
     * File name of the save in flight; saver broadcasts for any other name are ignored, and a
     * second save of the same name is skipped until this is reset.
     */
    private String pendingSaveName;
    private boolean loading;
    /**
     * File name of the load in flight, used the same way as pendingSaveName for loader broadcasts
     * and duplicate load requests.
     */
    private String pendingLoadName;

    /**
     * Translates FileDownloader broadcasts into cache updates and AudioCache broadcasts, passing
     * the FROM_URI and TO_PATH extras through unchanged.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

                // URIs with no entry in the current cache are ignored, so a download that finishes
                // after a different cache file was loaded changes nothing.
                if(fromURI != null && fromURI.length() > 0 && cache.hasEntry(fromURI)) {
                    String toPath = intent.getStringExtra("com.GalviTia.Jim.extra.TO_PATH");

                    cache.setStatus(fromURI, CacheStatus.DOWNLOADING);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", toPath);

                    sendBroadcast(broadcastIntent);
                }
            }

            if("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0 && cache.hasEntry(fromURI)) {
                    String toPath = intent.getStringExtra("com.GalviTia.Jim.extra.TO_PATH");
                    boolean playOnDownload;

                    // The downloaded flag is what hasFile reports, so it must be set here for a
                    // later download() of the same URI to take the already-in-cache branch.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheStatus.DOWNLOADED);

                    // The AUTOPLAY flag sent with the original download request comes back on this
                    // broadcast and is forwarded, so listeners can start playback once the file
                    // lands.
                    playOnDownload = intent.getBooleanExtra("com.GalviTia.Jim.extra.AUTOPLAY", false);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", playOnDownload);

                    sendBroadcast(broadcastIntent);
                }
            } else if("com.GalviTia.Jim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0 && cache.hasEntry(fromURI)) {
                    // No AudioCache broadcast of its own here; listeners learn of the cancellation
                    // only through the status-change path of the cache listener.
                    cache.setStatus(fromURI, CacheStatus.CANCELLED);
                }
            } else if("com.GalviTia.Jim.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

                if(fromURI != null && fromURI.length() > 0 && cache.hasEntry(fromURI)) {
                    cache.setStatus(fromURI, CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE");

                    // An empty or missing message falls back to the bare error broadcast, which
                    // carries an empty FILE extra and no message at all.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromURI, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache. Whether the saver reports saved, cancelled or error, the
     * pending state is cleared and any queued file name is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.GalviTia.Jim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                // equals on the saved name also turns away a null or stale name, for example a
                // SAVED for "a.dat" arriving after pendingSaveName was reset in onDestroy.
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

                    sendBroadcast(broadcastIntent);

                    saving = false;
                    pendingSaveName = "";

                    // This is the second half of requestCache: once the old file has been written,
                    // the requested one is loaded. loadCache clears queuedFileName itself, so the
                    // reset after it only repeats that.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.GalviTia.Jim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                if(fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    pendingSaveName = "";

                    // A cancelled save still goes on to load the queued file, so the switch
                    // happens even though the old contents were not written.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.GalviTia.Jim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                if(fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();

                    saving = false;
                    pendingSaveName = "";

                    // The error path also proceeds to the queued load, so a failed save never
                    // blocks a switch of cache file.
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache. On success the parcelled map becomes the live cache and
     * loadedName records its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.GalviTia.Jim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                if(fileName != null && fileName.equals(pendingLoadName)) {
                    loadedName = fileName;
                    // The previous map and its listener are simply dropped. The cast assumes the
                    // loader always parcels an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.GalviTia.Jim.extra.AUDIO_CACHE");

                    if(fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // The newly loaded map has no listener of its own, so this attaches the same
                    // forwarding listener as onCreate; without it, status changes would stop being
                    // broadcast after a load.
                    cache.setListener(new CacheStore.CacheListener() {
                        @Override
                        public void onStatusChanged(String name, CacheStatus status) {
                            broadcastStatus(name, status);

                            if(listener != null) {
                                listener.onStatusChanged(name, status);
                            }
                        }
                    });

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

                    sendBroadcast(broadcastIntent);

                    // Cleared only after the LOADED broadcast, so a repeat loadCache of the same
                    // name during this handler is still treated as a duplicate.
                    loading = false;
                    pendingLoadName = "";
                }
            } else if("com.GalviTia.Jim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                // On a cancelled or failed load, loadedName and the cache are left as they were.
                if(fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    pendingLoadName = "";
                }
            } else if("com.GalviTia.Jim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

                if(fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();

                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    @Override
    public final CacheItem getItem(String name) {
        // Fallbacks like this one keep callers working between onDestroy nulling the cache and the
        // service being torn down.
        return cache != null ? cache.getItem(name) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * This stores the outside observer only; the listener on the wrapped cache is left untouched.
     */
    @Override
    public final void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public final void setProgress(String name, int progress) {
        if(cache != null) {
            cache.setProgress(name, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String name, int progress, CacheStatus status) {
        if(cache != null) {
            cache.setProgressWithStatus(name, progress, status);
        }
    }

    @Override
    public final void setStatus(String name, CacheStatus status) {
        if(cache != null) {
            cache.setStatus(name, status);
        }
    }

    @Override
    public final void setPath(String name, String path) {
        if(cache != null) {
            cache.setPath(name, path);
        }
    }

    @Override
    public final void setDownloaded(String name, boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(name, downloaded);
        }
    }

    /**
     * Returns true when the request was handled: either the file is already on disk or a
     * FileDownloader start was issued. It returns false for an empty URI, a null cache or
     * unavailable external storage.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean playIfDownloads) {
        if(cache == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        // The entry being marked downloaded is not enough. If the file has vanished from disk,
        // control falls through and the URI is fetched again.
        if(!overwrite && cache.hasFile(fromURI)) {
            String filePath = cache.getLocalPath(fromURI);
            File downloadedFile = new File(filePath);

            // Short-circuits with READY and an ALREADY_IN_CACHE broadcast that carries the same
            // AUTOPLAY flag a finished download would, so listeners can treat both cases alike.
            if(downloadedFile.exists()) {
                cache.setStatus(fromURI, CacheStatus.READY);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);
                broadcastIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", filePath);
                broadcastIntent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", playIfDownloads);

                sendBroadcast(broadcastIntent);

                return true;
            }
        }

        // Checked only after the on-disk case, so a file already present is still reported without
        // needing writable storage.
        if(!ExternalStorageChecker.isAvailable()) {
            return false;
        }

        // QUEUED here, not DOWNLOADING: that status arrives only when the downloader broadcasts,
        // and cancelDownload acts only on DOWNLOADING.
        cache.setStatus(fromURI, CacheStatus.QUEUED);

        // Creates the cache directory before a path inside it is handed out; the result of mkdirs
        // is not checked.
        new File(cache.getCachePath()).mkdirs();

        // The new local path is recorded on the entry first, so that getLocalPath on the next
        // lines returns it as TO_PATH.
        String filePath = cache.createLocalPath(fromURI);

        cache.setPath(fromURI, filePath);

        Intent targetIntent = new Intent(this, FileDownloader.class);

        targetIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);
        targetIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", cache.getLocalPath(fromURI));
        // Asks the downloader for audio content and lists text/html as unacceptable, so that an
        // HTML page served in place of audio is not treated as a file.
        targetIntent.putExtra("com.GalviTia.Jim.extra.ACCEPT_HEADER", "audio/*");
        targetIntent.putExtra("com.GalviTia.Jim.extra.AUTOPLAY", playIfDownloads);
        targetIntent.putExtra("com.GalviTia.Jim.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimes = new ArrayList<>();

        unacceptableMimes.add("text/html");

        targetIntent.putStringArrayListExtra("com.GalviTia.Jim.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        startService(targetIntent);

        return true;
    }

    @Override
    public final boolean hasEntry(String name) {
        return cache != null ? cache.hasEntry(name) : false;
    }

    @Override
    public final boolean hasFile(String name) {
        return cache != null ? cache.hasFile(name) : false;
    }

    @Override
    public final int getProgress(String name) {
        return cache != null ? cache.getProgress(name) : -1;
    }

    @Override
    public final CacheStatus getStatus(String name) {
        return cache != null ? cache.getStatus(name) : CacheStatus.NONE;
    }

    @Override
    public final String getLocalPath(String name) {
        return cache != null ? cache.getLocalPath(name) : "";
    }

    @Override
    public final String getName(String name) {
        return cache != null ? cache.getName(name) : "";
    }

    @Override
    public final String createLocalPath(String name) {
        return cache != null ? cache.createLocalPath(name) : "";
    }

    /**
     * Sends the whole cache map in the intent to AudioCacheSaver and records the name, so that
     * AudioCacheSaverReceiver can match the result. An empty or null name, or a null cache, does
     * nothing.
     */
    final void saveCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null) {
            // A second save to a name already pending is dropped. A save to a different name
            // replaces pendingSaveName, and then only the newer save's result is matched.
            if(!fileName.equals(pendingSaveName)) {
                Intent targetIntent = new Intent(this, AudioCacheSaver.class);

                targetIntent.putExtra("com.GalviTia.Jim.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                targetIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

                saving = true;
                pendingSaveName = fileName;

                startService(targetIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file. The current cache is not touched until the
     * LOADED broadcast swaps it in.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(pendingLoadName)) {
                Intent targetIntent = new Intent(this, AudioCacheLoader.class);

                targetIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

                loading = true;
                pendingLoadName = fileName;

                startService(targetIntent);

                // Starting the load of the queued name consumes the queue entry, so a later save
                // result cannot trigger it a second time.
                if(fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Switches the live cache to fileName. With nothing loaded, it loads at once. For a different
     * name, it queues that name and saves the current file; for example, with loadedName "a.dat" a
     * request for "b.dat" saves "a.dat" and loads "b.dat" once the saver reports. The same name
     * only clears the queue.
     */
    public final void requestCache(String fileName) {
        if(fileName.length() > 0) {
            if(loadedName == null || loadedName.length() == 0) {
                loadCache(fileName);
            } else if(!fileName.equals(loadedName)) {
                queuedFileName = fileName;

                saveCache(loadedName);
            } else {
                queuedFileName = "";
            }
        }
    }

    /**
     * Only a download the downloader has reported as DOWNLOADING gets a CANCEL intent. QUEUED and
     * every other status are left alone.
     */
    public final void cancelDownload(String fromURI) {
        if(cache != null && fromURI != null && fromURI.length() > 0) {
            CacheStatus currentStatus = cache.getStatus(fromURI);

            if(currentStatus != CacheStatus.QUEUED) {
                if(currentStatus == CacheStatus.DOWNLOADING) {
                    Intent stopDownloadIntent = new Intent("com.GalviTia.Jim.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                    stopDownloadIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);

                    startService(stopDownloadIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the entry is marked downloaded, even if the path is empty or the file
     * is already gone, and false when there is nothing local or storage is unavailable.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if(cache == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        if(!ExternalStorageChecker.isAvailable()) {
            return false;
        }

        if(cache.hasFile(fromURI)) {
            final String filePath = cache.getLocalPath(fromURI);

            if(filePath != null && filePath.length() > 0) {
                File downloadedFile = new File(filePath);

                if(downloadedFile.exists()) {
                    // The delete runs as a FileDeleteTask, and its callback updates the entry
                    // afterwards. Until then the entry still reports downloaded.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                           @Override
                                           public void onResult(boolean result) {
                                               if(result) {
                                                   cache.setDownloaded(fromURI, false);
                                                   cache.setStatus(fromURI, CacheStatus.READY);

                                                   broadcastDeleted(fromURI, filePath);
                                               } else {
                                                   // The error message is the localized resource with
                                                   // the file path filled in, sent with the URI as the
                                                   // FILE extra.
                                                   broadcastError(fromURI, getString(R.string.unable_to_delete_file, filePath));
                                               }
                                           }
                                       }
                    ).execute(filePath);
                } else {
                    // The file is already missing, so the entry is just brought back into line
                    // with the disk, and no DELETED broadcast is sent.
                    cache.setDownloaded(fromURI, false);
                    cache.setStatus(fromURI, CacheStatus.READY);
                }
            }

            return true; // technically we may not have deleted anything, but the request has been handled
        } else {
            return false; // silently do nothing if we don't have the file locally
        }
    }

    /**
     * Error broadcast that carries both a message and the item it concerns; the no-argument and
     * one-argument variants omit the message extra.
     */
    void broadcastError(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILE", file);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no file name or message is known; receivers get an empty FILE extra.
     */
    final void broadcastError() {
        broadcastError("");
    }

    void broadcastError(String file) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILE", file);

        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum constant name, so receivers must map it back with
     * CacheStatus.valueOf or compare names.
     */
    final void broadcastStatus(String name, CacheStatus status) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILE", name);

        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FILENAME", fileName);

        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.GalviTia.Jim.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.GalviTia.Jim.extra.TO_PATH", toPath);

        sendBroadcast(broadcastIntent);
    }

    /**
     * Binding hands out this instance through ServiceBinder, so bound clients can call download,
     * requestCache and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * On Android 13 (TIRAMISU) and later, receivers are registered as not exported, so broadcasts
     * from other apps do not reach them; older versions use the plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Attaches the forwarding listener and registers the three receivers. Each null check keeps a
     * receiver from being registered twice if onCreate runs again.
     */
    @Override
    public void onCreate() {
        // Replaces the shared EMPTY map with a fresh one, so entries are never written into that
        // sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change the cache reports becomes a STATUS_CHANGE broadcast first and then
        // reaches the outside listener, if one is set.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String name, CacheStatus status) {
                broadcastStatus(name, status);

                if(listener != null) {
                    listener.onStatusChanged(name, status);
                }
            }
        });

        if(downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADED");

            receiverFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.GalviTia.Jim.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.GalviTia.Jim.AudioCacheSaver.broadcast.SAVED");

            saverReceiverFilter.addAction("com.GalviTia.Jim.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.GalviTia.Jim.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverReceiverFilter);

                // Pending state is reset with each registration, so no old name can match the
                // first result after a restart.
                saving = false;
                pendingSaveName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.GalviTia.Jim.AudioCacheLoader.broadcast.LOADED");

            loaderReceiverFilter.addAction("com.GalviTia.Jim.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.GalviTia.Jim.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderReceiverFilter);

                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * Returns START_NOT_STICKY, so Android does not restart the service with a null intent after
     * killing it. START and SET_ITEM are accepted but do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.GalviTia.Jim.AudioCache.action.START")) {

        } else if(action.equals("com.GalviTia.Jim.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

            // A missing or empty FILENAME falls back to the same default file for both save and
            // load, so the two actions pair up without naming a file.
            if(saveFileName == null || saveFileName.length() == 0) {
                saveFileName = "com.GalviTia.Jim_cache.dat";
            }

            saveCache(saveFileName);
        } else if(action.equals("com.GalviTia.Jim.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.GalviTia.Jim.extra.FILENAME");

            if(loadFileName == null || loadFileName.length() == 0) {
                loadFileName = "com.GalviTia.Jim_cache.dat";
            }

            loadCache(loadFileName);
        } else if(action.equals("com.GalviTia.Jim.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.GalviTia.Jim.AudioCache.action.DOWNLOAD")) {
            String targetURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");
            // OVERWRITE set to true skips the already-in-cache check in download.
            boolean forceDownload = intent.getBooleanExtra("com.GalviTia.Jim.extra.OVERWRITE", false);
            boolean playIfDownloads = intent.getBooleanExtra("com.GalviTia.Jim.extra.AUTOPLAY", false);

            download(targetURI, forceDownload, playIfDownloads);
        } else if(action.equals("com.GalviTia.Jim.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.GalviTia.Jim.extra.FROM_URI");

            deleteCachedFile(fromURI);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers and clears pending state, then starts a final save of the loaded
     * file and detaches the cache.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);

            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        // The saver receiver is already unregistered, so this instance never sees the result of
        // the final save. An empty loadedName means nothing was ever loaded, and saveCache then
        // does nothing.
        saveCache(loadedName);

        if(cache != null) {
            // Detaching the listener stops the cache from calling back into this destroyed service
            // if something else still holds a reference to it.
            cache.setListener(null);
        }

        cache = null;
    }
}
