/*
 * Lists a Playlist in a RecyclerView, inflating one row from the screen's layout for each entry. A
 * row shows the entry's title, or its uri when the title is empty, above its description. Only the
 * current entry shows the player state, and only while the player is not stopped. The holders send
 * taps and context-menu requests to the screen's listeners with the row's adapter position.
 * setPlaylist replaces the list and redraws every row.
 */
package com.jalbetix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's list, a row per entry from the screen's row layout. The current row shows the
 * player's state. A tap goes to the click listener; a long press raises the row's context menu
 * through the menu listener, and its items come back to the screen's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context c, OnTrackClickListener click, OnTrackMenuListener menu, Playlist p, int rowLayout) {
        inflater = LayoutInflater.from(c);
        clickListener = click;
        menuListener = menu;
        playlist = p;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // The new list may differ in length and order, so every row is redrawn rather than updated
        // one by one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null when there is no list.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding happens only when getItemCount is above 0, which requires a list, so playlist is
        // non-null here.
        AudioItem item = playlist.getItem(position);
        // An untitled entry shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // For example, the current row with state Paused shows "Paused", while a Stopped state
        // hides the label on every row.
        boolean shown = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.state.setText(shown ? playlist.playerState.name() : "");
        holder.state.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 for a row whose removal is still pending a layout, so the
            // listener must accept -1.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen fills the menu for this position; the same -1 case applies.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
