package com.GalviTia.Jim;

import android.content.Context;

/**
 * One entry of the audio cache: a downloadable file named by its URI.
 */
public class CacheItem {
    /**
     * Cache and playback status of a file, each with the text that the episode screen shows.
     */
    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textResId;

        CacheStatus(int textResId) {
            this.textResId = textResId;
        }

        public String getText(Context context) {
            return context.getString(textResId);
        }
    }

    public String name;
    /**
     * Local path of the downloaded file, empty until a download is started.
     */
    public String path = "";
    /**
     * Playback position in milliseconds.
     */
    public int progress;
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;

    public CacheItem(String name) {
        this.name = name;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
