package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a playlist's tracks, one row each (the row layout the screen passes), with the title,
 * the description and, on the current row, whether it plays or is paused. A tap and a long press
 * go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told about a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The track at the position, null outside the list. */
    public AudioItem getItem(int position) {
        // Null before a list is set and outside the list's range.
        return (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
    }

    /** Shows another list (or the same one again). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the state marker when the same list comes back
        // with a new current track or player state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty title rather than none when no track is found.
        holder.title.setText(item != null ? item.title : "");
        String description = (item != null ? item.description : null);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so rows without a description take no room for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Only the current row is marked, with the list's playback state.
        int stateTextId = 0;
        // playlist is not null here: getItemCount is 0 without one, so no row binds.
        if (playlist.isCurrentIndex(position)) {
            // Preparing is shown as playing. Stopped and any other state show no marker.
            if (playlist.playerState == AudioService.PlaybackState.Playing || playlist.playerState == AudioService.PlaybackState.Preparing) {
                stateTextId = R.string.row_playing;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                stateTextId = R.string.row_paused;
            }
        }
        if (stateTextId != 0) {
            holder.state.setText(stateTextId);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /** One row: its views, and the tap and long-press hooks. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        /**
         * The views are looked up once per holder, not on every bind.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Can be RecyclerView.NO_POSITION (-1) while the layout is updating; listeners
                // must check it.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
