package com.GalviTia.Jim;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.GalviTia.Jim.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore that holds the entries, keyed by the URI of each file. It is Parcelable because
 * it travels as the AUDIO_CACHE extra to AudioCacheSaver and back from AudioCacheLoader. The
 * listener is not part of it and must be attached again to a copy.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * Shared empty map. AudioCacheService never keeps it as its live cache.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /**
     * Returns the entry for the name, making it when there is none yet.
     */
    private CacheItem obtain(String name) {
        CacheItem item = items.get(name);

        if(item == null) {
            item = new CacheItem(name);
            items.put(name, item);
        }

        return item;
    }

    @Override
    public CacheItem getItem(String name) {
        CacheItem item = items.get(name);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.GalviTia.Jim/files/Podcasts").getPath();
    }

    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String name, int progress) {
        obtain(name).progress = progress;
    }

    @Override
    public void setProgressWithStatus(String name, int progress, CacheStatus status) {
        setProgress(name, progress);
        setStatus(name, status);
    }

    @Override
    public void setStatus(String name, CacheStatus status) {
        CacheItem item = obtain(name);

        if(item.status != status) {
            item.status = status;

            if(listener != null) {
                listener.onStatusChanged(name, status);
            }
        }
    }

    @Override
    public void setPath(String name, String path) {
        obtain(name).path = path;
    }

    @Override
    public void setDownloaded(String name, boolean downloaded) {
        obtain(name).downloaded = downloaded;
    }

    @Override
    public boolean hasEntry(String name) {
        return items.containsKey(name);
    }

    @Override
    public boolean hasFile(String name) {
        return getItem(name).downloaded;
    }

    /**
     * Without an entry, -1 as AudioCacheService gives without a cache.
     */
    @Override
    public int getProgress(String name) {
        return hasEntry(name) ? getItem(name).progress : -1;
    }

    @Override
    public CacheStatus getStatus(String name) {
        return getItem(name).status;
    }

    @Override
    public String getLocalPath(String name) {
        return getItem(name).path;
    }

    @Override
    public String getName(String name) {
        return getItem(name).name;
    }

    /**
     * The file name is a hash of the whole URI and its last path segment. FileDownloader does not
     * overwrite a file, so a name that a file already holds gets a number in front.
     */
    @Override
    public String createLocalPath(String name) {
        String segment = Uri.parse(name).getLastPathSegment();
        String fileName = Integer.toHexString(name.hashCode()) + "_" + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        File file = new File(getCachePath(), fileName);

        for(int i = 1; file.exists(); i++) {
            file = new File(getCachePath(), i + "_" + fileName);
        }

        return file.getPath();
    }

    /**
     * Writes the entries for AudioCacheSaver.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());

        for(CacheItem item : items.values()) {
            out.writeUTF(item.name);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Reads the entries that writeTo wrote, for AudioCacheLoader.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();

        for(int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());

            item.path = in.readUTF();
            item.progress = in.readInt();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());

        for(CacheItem item : items.values()) {
            dest.writeString(item.name);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();

            for(int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(source.readString());

                item.path = source.readString();
                item.progress = source.readInt();
                item.status = CacheStatus.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
