/*
 * Binds each playlist item to a row view and redraws every row when the playlist, the cache
 * callbacks or a local cache broadcast changes. A row's cache record comes from cacheCallbacks
 * only when its uri is tracked, so with no service or no record the row shows no cache state.
 * Clicks and context-menu requests go to the two listener interfaces with the row's adapter
 * position. The context menu is filled by the screen's listener first, then gets cache and
 * playback groups chosen from the same state the rows display.
 */
package com.mivorio.dev628627.app956934;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, a mark on the current row and the row's cache
 * state. A row's context menu holds the screen's items and the cache and playback groups 11-19.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView mark;
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            mark = (ImageView) row.findViewById(R.id.track_row_mark);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (TextView) row.findViewById(R.id.track_row_state);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;
    private CacheCallbacks cacheCallbacks;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of a row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /** The bound cache service, which tells each row's cache state; null for none. */
    public void setCacheCallbacks(CacheCallbacks cacheCallbacks) {
        this.cacheCallbacks = cacheCallbacks;
        notifyDataSetChanged();
    }

    /** Redraws the rows when a cache item changes, so their cache state stays current. */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The receiver is registered from attach to detach. Both STATUS_CHANGE and LOADED lead to
        // a full redraw, and the filter's CATEGORY_DEFAULT matches the category the senders add.
        IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app956934.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev628627.app956934.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    private CacheItem cacheItemOf(AudioItem item) {
        // isTracked is checked first, so an untracked uri yields null rather than a service
        // record, and the helpers below treat null as no cache state.
        return cacheCallbacks != null && cacheCallbacks.isTracked(item.uri) ? cacheCallbacks.getCacheItem(item.uri) : null;
    }

    private static boolean isBusy(CacheItem cacheItem) {
        // QUEUED or DOWNLOADING counts as busy, and a null record is never busy.
        return cacheItem != null && (cacheItem.status == CacheItem.CacheItemStatus.QUEUED
                || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING);
    }

    private static boolean isOffline(CacheItem cacheItem) {
        // Either the keep-offline flag or DOWNLOADED status alone makes the row offline.
        return cacheItem != null && (cacheItem.keepOffline || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it follows rows that have moved since
                // binding; while a change is pending it can be RecyclerView.NO_POSITION.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                // The screen's items are added before the cache groups, so they come first in the
                // menu.
                addCacheGroups(menu, position);
            }
        });
        return holder;
    }

    /** The cache and playback groups that fit the row's cache and playback state. */
    private void addCacheGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A row with no item gets no cache or playback groups.
        if (item == null) return;
        CacheItem cacheItem = cacheItemOf(item);
        boolean busy = isBusy(cacheItem);
        boolean offline = isOffline(cacheItem);
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // started needs the current row in Playing or Paused state; Preparing does not count.
        boolean started = current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused);
        if (item.isCacheable() && !item.type.isLiveStream() && !busy && !offline) {
            // The group id names the chosen action and the item id carries the row position, so
            // the screen's menu handler can tell both apart.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Cancel and play-now replace plain play while a download is queued or running, so exactly
        // one of these branches adds entries.
        if (busy) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_now);
        } else {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (started) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart is offered for a started row, or for any row whose record holds progress, e.g. a
        // stopped track with progress 45000.
        if (started || (cacheItem != null && cacheItem.progress > 0)) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (offline) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri.
        holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
        boolean hasDescription = item.description != null && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        // Without a description the view is GONE, so it takes no space.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        AudioService.PlaybackState state = playlist.playbackState;
        // The mark shows on the current row in every state but Stopped: Paused shows the pause
        // icon, while Playing and Preparing show the play icon.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            holder.mark.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.GONE);
        }

        CacheItem cacheItem = cacheItemOf(item);
        int stateText = 0;
        // Queued comes before downloading, and downloading before offline, so a kept-offline item
        // still downloading shows downloading. With none of these states the view is hidden and
        // its old text is left as it is.
        if (cacheItem != null && cacheItem.status == CacheItem.CacheItemStatus.QUEUED) {
            stateText = R.string.track_state_queued;
        } else if (cacheItem != null && cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING) {
            stateText = R.string.status_downloading;
        } else if (isOffline(cacheItem)) {
            stateText = R.string.track_state_offline;
        }
        if (stateText != 0) {
            holder.state.setText(stateText);
        }
        holder.state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);
    }
}
