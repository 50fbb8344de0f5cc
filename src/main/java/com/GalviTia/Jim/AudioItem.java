/*
 * Immutable record of one track. The constructor stores its metadata, the four is* tests compare
 * the type code with the TYPE_ constants, and writeToParcel and the Parcel constructor must keep
 * one field order, six strings then duration then type, so that CREATOR rebuilds the same item.
 */
package com.GalviTia.Jim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels as the CURRENT_ITEM extra of AudioService's broadcasts.
 */
public class AudioItem implements Parcelable {
    /**
     * Track type codes, as the playlist's string arrays give them.
     */
    static final int TYPE_DOWNLOADABLE = 0;
    static final int TYPE_STREAMING = 1;
    static final int TYPE_DOWNLOADED = 2;
    static final int TYPE_LOCAL = 3;

    public final String uri;
    public final String title;
    public final String author;
    public final String subtitle;
    public final String pubDate;
    public final String description;
    /**
     * Duration in seconds, or 0 when unknown.
     */
    public final int duration;
    /**
     * One of the TYPE_ codes; any other value makes all four is* tests false.
     */
    final int type;

    public AudioItem(String uri, String title, String author, String subtitle, String pubDate,
                     String description, int duration, int type) {
        this.uri = uri;
        this.title = title;
        this.author = author;
        this.subtitle = subtitle;
        this.pubDate = pubDate;
        this.description = description;
        this.duration = duration;
        this.type = type;
    }

    AudioItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the order in which
        // writeToParcel wrote the fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readInt(), in.readInt());
    }

    /**
     * An episode on the web: it can be streamed or downloaded to the cache first.
     */
    public boolean isDownloadable() {
        return type == TYPE_DOWNLOADABLE;
    }

    public boolean isDownloaded() {
        return type == TYPE_DOWNLOADED;
    }

    public boolean isStreaming() {
        return type == TYPE_STREAMING;
    }

    public boolean isLocal() {
        return type == TYPE_LOCAL;
    }

    public boolean isSameItem(AudioItem other) {
        // Items match by uri alone, so two items with the same uri but different titles are the
        // same item; a null uri on this item never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(pubDate);
        out.writeString(description);
        // Duration goes before type, as the constructor takes them.
        out.writeInt(duration);
        out.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this creator by its field name CREATOR when it unparcels an item.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public final AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
