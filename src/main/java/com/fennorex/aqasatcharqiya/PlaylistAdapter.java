/*
 * Binds a playlist's tracks to rows inflated from a layout the caller picks, and passes taps and
 * context-menu requests back to the two listeners with the row's position. The playlist may be
 * null, which shows no rows, and setPlaylist swaps it and redraws every row. Listeners are
 * attached once per holder when it is created, not on each bind, so they read the holder's adapter
 * position when the event happens rather than keeping the position it was bound with.
 */
package com.fennorex.aqasatcharqiya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track's row activated. A tap
 * plays the row's track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; a null playlist counts as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing false keeps the inflater from adding the row to parent, because the RecyclerView
        // attaches it itself.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read on each tap because a recycled holder shows different
                // positions over its life.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The activated state marks the current track, so the mark moves only when rows are bound
        // again after the current index changes.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.description.setText(item.description);
    }
}
