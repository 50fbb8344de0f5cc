package com.GalviTia.Jim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast's episode list, and the app's start. It asks Podcast26870_PlaylistManager for the
 * saved playlist; when there is none (or it is stale), it makes the podcast's base playlist current
 * and has the manager expand it from the sample episodes' string arrays and save it. A tap on an
 * episode opens Podcast26870_Episode on that track.
 */
public class Podcast26870 extends AndromoActivity {
    /**
     * File the playlist is saved in, in the app's private files directory.
     */
    private static final String PLAYLIST_FILENAME = "Podcast26870_playlist.dat";

    /**
     * Receives notifications from Podcast26870_PlaylistManager.
     */
    private PlaylistReceiver playlistReceiver;

    private RecyclerView episodeList;
    private TextView messageView;

    /**
     * Sets up the list of episodes.
     * @param bundle The saved instance state, if any.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Podcast26870_activity_title);

        messageView = (TextView) findViewById(R.id.message);
        episodeList = (RecyclerView) findViewById(R.id.episode_list);
        episodeList.setLayoutManager(new LinearLayoutManager(this));
        episodeList.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
    }

    /**
     * Called when the Activity becomes visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Registered before the request, so that no answer is missed; unregistered in onStop.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }

        // A playlist already held in memory (say, on returning from an episode) is shown as it is.
        Playlist playlist = Podcast26870_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            Intent intent = new Intent("com.GalviTia.Jim.Podcast26870.PlaylistManager.action.LOAD", null,
                    getApplicationContext(), Podcast26870_PlaylistManager.class);
            intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            startService(intent);
        }
    }

    /**
     * Called when this activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Sets the layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_list);
    }

    /**
     * Indicates whether this activity can display its app Toolbar.
     * @return TRUE for activities that can display a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The list is the top screen: no detail of another, and no parent to go up to.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Makes the podcast's base playlist current and asks the manager to fill it with the sample
     * episodes and save it. The expander gives it the className that Podcast26870_Episode looks
     * for.
     */
    private void expandBasePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                getString(R.string.Podcast26870_playlist_id), getString(R.string.Podcast26870_playlist_title));
        expander.description = getString(R.string.Podcast26870_playlist_description);
        expander.author = getString(R.string.Podcast26870_playlist_author);
        expander.link = getString(R.string.Podcast26870_playlist_link);
        Podcast26870_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent("com.GalviTia.Jim.Podcast26870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26870_PlaylistManager.class);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26870_files);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26870_titles);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26870_descriptions);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26870_track_types);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        intent.putExtra("com.GalviTia.Jim.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        messageView.setVisibility(View.GONE);
        episodeList.setVisibility(View.VISIBLE);
        episodeList.setAdapter(new EpisodeAdapter(playlist));
    }

    private void showMessage(int resId) {
        episodeList.setVisibility(View.GONE);
        messageView.setText(resId);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Listens for the answers of Podcast26870_PlaylistManager.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or a stale one: build it anew
                expandBasePlaylist();
            } else if ("com.GalviTia.Jim.Podcast26870.PlaylistManager.broadcast.ERROR".equals(action)) {
                showMessage(R.string.error_no_playlist);
            } else {
                // Loaded or expanded: the manager holds it as the current playlist
                showPlaylist(Podcast26870_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Lists the playlist's tracks.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
        private final Playlist playlist;

        EpisodeAdapter(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpisodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EpisodeHolder holder, int position) {
            AudioItem item = playlist.getItem(position);
            holder.titleView.setText(item.title);
            holder.descriptionView.setText(item.description);
        }

        @Override
        public int getItemCount() {
            return playlist.size();
        }
    }

    /**
     * One episode of the list. A tap opens it on the episode screen.
     */
    private class EpisodeHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerProvider, View.OnClickListener {
        final TextView titleView;
        final TextView descriptionView;

        EpisodeHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            descriptionView = (TextView) itemView.findViewById(R.id.episode_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Podcast26870.this, Podcast26870_Episode.class);
            intent.putExtra("TRACK_INDEX", getAdapterPosition());
            startActivity(intent);
        }
    }
}
