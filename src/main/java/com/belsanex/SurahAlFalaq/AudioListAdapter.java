/*
 * Binds a Playlist to RecyclerView rows built from the given row layout, reading the text1 and
 * text2 views of each row. The click and context menu listeners are attached once per row in
 * onCreateViewHolder. They look up the row's current adapter position when the event happens, so a
 * recycled row reports the right track. setPlaylist swaps the data and rebinds every row, and with
 * a null playlist the list is empty.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: each shows its track, the current one in bold. A tap selects the
 * track; a long press opens the row's context menu, which the screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnTrackSelectedListener {
        /**
         * Called with the adapter position of the tapped row.
         */
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        /**
         * Lets the screen add items to a row's context menu for the given position.
         */
        void populateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two text views so that binding does not search the row each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The row layout must contain views with the android.R ids text1 and text2; otherwise
            // these fields are null.
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0 and no row is bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and is RecyclerView.NO_POSITION (-1) while
                // the row is between updates; the listener receives that value unchanged.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // As with clicks, the position is looked up when the menu is created, so it
                // follows the row's current track.
                menuListener.populateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets the row's background mark the current track as well.
        holder.itemView.setActivated(current);
    }
}
