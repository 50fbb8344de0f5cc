package com.GalviTia.Jim;

import com.GalviTia.Jim.CacheItem.CacheStatus;

/**
 * A store of cache entries, each named by the URI of its file.
 */
public interface CacheStore {
    /**
     * Told of every status change of an entry.
     */
    interface CacheListener {
        void onStatusChanged(String name, CacheStatus status);
    }

    CacheItem getItem(String name);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String name, int progress);

    void setProgressWithStatus(String name, int progress, CacheStatus status);

    void setStatus(String name, CacheStatus status);

    void setPath(String name, String path);

    void setDownloaded(String name, boolean downloaded);

    boolean hasEntry(String name);

    /**
     * Whether the entry's file has been downloaded.
     */
    boolean hasFile(String name);

    int getProgress(String name);

    CacheStatus getStatus(String name);

    String getLocalPath(String name);

    String getName(String name);

    /**
     * Makes the path of a new local file in the cache folder for the URI.
     */
    String createLocalPath(String name);
}
