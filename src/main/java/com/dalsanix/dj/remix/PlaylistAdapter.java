/*
 * Binds a playlist to RecyclerView rows. getItemCount and getItem read the held Playlist, and
 * onBindViewHolder fills each row's texts and marks the row at the playlist's current index.
 * onCreateViewHolder wires taps and long presses to the two callbacks the screen passes in. The
 * callbacks receive positions, not items, so the screen looks the item up again with getItem. A
 * null playlist shows no rows.
 */
package com.dalsanix.dj.remix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, with the play state on
 * the current row. A tap plays a row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called with the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Fills a row's context menu; the position says which item the menu is for.
     */
    public interface OnContextMenuCreator {
        void buildContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Any of these may be null when the row layout has no view with that id, so binding checks
         * each one before use.
         */
        final TextView title;
        final TextView description;
        final TextView state;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist swaps it; null is allowed and reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuCreator menuCreator, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another list; the rows redraw and the scroll position is kept. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist there is no item, so null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder, not on each bind; they read the position
        // when the event happens, so a recycled holder reports the row it shows now.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION while the row is being removed or the data has
                // changed but not yet been laid out; such taps are dropped rather than sent with a
                // stale index.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClicked(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Same check as for taps, so a long press on a row that is on its way out adds
                // nothing to the menu.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuCreator != null) {
                    menuCreator.buildContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A missing item clears the text, so a recycled row does not keep the previous track's
            // title.
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
        if (holder.state != null) {
            holder.state.setText(stateMark(position));
        }
        // Set on every bind, true or false, so a recycled row loses the highlight once it no
        // longer shows the current track.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    /** "▶" playing, "…" preparing, "❚❚" paused on the current row; blank elsewhere. */
    private String stateMark(int position) {
        // Only the current row gets a mark, and only when the playlist has a state; every other
        // case yields an empty string, which also clears an old mark on a recycled row.
        if (playlist == null || position != playlist.getCurrentIndex() || playlist.state == null) {
            return "";
        }
        switch (playlist.state) {
            case Playing:
                return "\u25B6";
            case Preparing:
                return "\u2026";
            case Paused:
                return "\u275A\u275A";
            default:
                return "";
        }
    }

    @Override
    public int getItemCount() {
        // 0 when there is no playlist, so the list shows nothing instead of failing.
        return playlist != null ? playlist.size() : 0;
    }
}
