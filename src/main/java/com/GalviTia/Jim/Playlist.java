package com.GalviTia.Jim;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An ordered list of audio items with the details of the feed it came from. The episode screen
 * named by className (or whose class name contains classNameFragment) shows it.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String imageName = "";
    public String link = "";
    public String className = "";
    public String classNameFragment = "";
    /**
     * Playback state of this playlist's current item, kept in step by AudioService.
     */
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Index of the item that AudioService plays, or -1 when none.
     */
    volatile int currentIndex = -1;
    final ArrayList<AudioItem> items = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Takes the playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        imageName = loaded.imageName;
        link = loaded.link;
        className = loaded.className;
        classNameFragment = loaded.classNameFragment;
        items.addAll(loaded.items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the item at the index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Two playlists are the same when they have the same id and the same number of items, so that
     * an index means the same track in both.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id) && size() == other.size();
    }

    /**
     * Reads and writes a playlist file: a timestamp, the playlist's fields, then its items.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.IDLE;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file. Throws FileNotFoundException when there is none. A cancel
         * while reading leaves the state CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                long fileTimestamp = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = in.readUTF();
                loaded.title = in.readUTF();
                loaded.description = in.readUTF();
                loaded.author = in.readUTF();
                loaded.imageName = in.readUTF();
                loaded.link = in.readUTF();
                loaded.className = in.readUTF();
                loaded.classNameFragment = in.readUTF();
                int count = in.readInt();
                for (int n = 0; n < count && !isCancelled(); n++) {
                    loaded.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readUTF(), in.readUTF(), in.readInt(), in.readInt()));
                }
                if (!isCancelled()) {
                    timestamp = fileTimestamp;
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist in the format that load reads, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.description);
            out.writeUTF(playlist.author);
            out.writeUTF(playlist.imageName);
            out.writeUTF(playlist.link);
            out.writeUTF(playlist.className);
            out.writeUTF(playlist.classNameFragment);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.uri);
                out.writeUTF(item.title);
                out.writeUTF(item.author);
                out.writeUTF(item.subtitle);
                out.writeUTF(item.pubDate);
                out.writeUTF(item.description);
                out.writeInt(item.duration);
                out.writeInt(item.type);
            }
        }
    }

    /**
     * Builds a playlist from the tracks of string-array resources. The playlist it builds is made
     * for the episode screen named after the playlist's id.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            IDLE, RUNNING, DONE, CANCELLED
        }

        public volatile ExpandState state = ExpandState.IDLE;
        public String description = "";
        public String author = "";
        public String imageName = "";
        public String link = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and track type code at the
         * same index. A cancel stops it at the next track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeCodes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                playlist.items.add(new AudioItem(files[n], titles[n], author, "", "", descriptions[n], 0,
                        Integer.parseInt(trackTypeCodes[n])));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when the expander was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.link = link;
            playlist.classNameFragment = playlist.id + "_Episode";
            playlist.className = Playlist.class.getPackage().getName() + "." + playlist.classNameFragment;
            state = ExpandState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
