/*
 * Binds a Playlist's tracks to RecyclerView rows and marks the row whose index is the playlist's
 * current index with bold text, a visible marker and the activated state. A tap goes from
 * RowHolder.onClick to the click listener, and then every row is rebound so the new current track
 * shows. A long press builds a context menu in two steps: the context menu listener adds its
 * items, then addTrackActions adds the player and download items. Each of those menu items uses
 * the track index as its item id. The playlist field is read on each bind and swapped by
 * setPlaylist.
 */
package com.mivorio.dev385961.app363321;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the audio screen: a track's title and description, the current track marked. A tap
 * asks to play the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the tapped row's adapter position, which is the track index; every row is rebound as
     * soon as this returns.
     */
    public interface PlaylistItemClickListener {
        void onTrackPlayRequested(int trackIndex);
    }

    /**
     * Runs before the adapter adds its own player and download items to the same menu.
     */
    public interface PlaylistContextMenuListener {
        void onTrackContextMenu(ContextMenu contextMenu, int trackIndex);
    }

    // Context menu groups that Audio43220.onContextItemSelected handles; the item id is the track
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then reports 0 rows, so no row is bound and addTrackActions adds
     * nothing.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Rebinds every row, because the size and the current track can both differ from the old list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here because getItemCount gave a positive count; a null item
        // clears the row's texts.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item == null ? null : item.title);
        // A null typeface with a style resets recycled rows, so a row that was bold becomes plain
        // again when it no longer holds the current track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? null : item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so the layout of every row stays
        // the same.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the player and download items the activity can act on for this track: pause and stop
     * for the current track while it plays (play again while it is paused), download items by the
     * cache state of a downloadable file, stream for network tracks and play for the rest.
     */
    private void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null)
            return;
        // Only the current track uses the player's state; any other track counts as Stopped, so
        // only the current track can get pause or stop.
        AudioService.State playerState = playlist.isCurrentIndex(index) ? playlist.playerState : AudioService.State.Stopped;
        // Preparing counts as playing, so pause is offered while a track starts. For example, a
        // Paused current track is not playing: it gets play (or stream) and also stop.
        boolean playing = playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing;

        // A missing cache map counts as nothing cached, so the state is NONE.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        CacheItem cacheItem = cache != null && cache.isCached(item.uri) ? cache.getItem(item.uri) : null;
        CacheItem.CacheItemState state = cacheItem == null ? CacheItem.CacheItemState.NONE : cacheItem.state;
        // A pinned item counts as downloaded whatever its state is.
        boolean downloaded = cacheItem != null && (cacheItem.pinned || state == CacheItem.CacheItemState.DOWNLOADED);
        boolean downloading = state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING;

        if (!playing) {
            if (item.isDownloadable() && !downloaded && !downloading)
                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            // A stream that is already downloaded is offered as play rather than stream.
            if (item.isStream() && !downloaded)
                menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
            else
                menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
        }
        if (playerState != AudioService.State.Stopped)
            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
        // A downloadable track gets exactly one of these: cancel while QUEUED or DOWNLOADING,
        // delete when downloaded, otherwise download.
        if (item.isDownloadable()) {
            if (downloading) {
                menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (downloaded) {
                menu.add(GROUP_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
        }
        // Any cached track that is not a live stream can have its progress reset.
        if (cacheItem != null && !item.type.isLiveStream())
            menu.add(GROUP_RESET_PROGRESS, index, 0, R.string.audio_context_menu_reset_progress);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView marker;
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            marker = (TextView) view.findViewById(R.id.playlist_row_marker);
            title = (TextView) view.findViewById(R.id.playlist_row_title);
            description = (TextView) view.findViewById(R.id.playlist_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row no longer matches any adapter item, for example while it
            // is being removed, so the tap is ignored.
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackPlayRequested(index);
                notifyDataSetChanged();  // the tapped track is now the current one
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION)
                return;
            if (contextMenuListener != null)
                contextMenuListener.onTrackContextMenu(menu, index);
            addTrackActions(menu, index);
        }
    }
}
