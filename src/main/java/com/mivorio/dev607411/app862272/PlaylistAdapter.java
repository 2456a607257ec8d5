/*
 * Shows a Playlist in a RecyclerView, reading the count and every row straight from the playlist
 * without keeping a copy. After the list or its current track changes, the screen must call
 * setPlaylist or a notify method before the rows change. Each row reports taps and long presses by
 * adapter position only, and leaves every action to the two listeners.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows, each from the row layout it is given (its "title" and "description"
 * texts). A tap calls onItemClick; a long press opens the row's context menu, which
 * onCreateItemContextMenu fills. The current track's row is activated, so the rows follow the
 * player each time the screen redraws them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null shows an empty list; setPlaylist replaces it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(
			Context context,
			OnItemClickListener clickListener,
			OnItemContextMenuListener menuListener,
			Playlist playlist,
			int rowLayout)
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
		// Redraws every row, because a new list can differ at every position as well as in its
		// current track.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null when there is none.
	 */
	public AudioItem getItem(int position)
	{
		// Null-checked, unlike onBindViewHolder, which is only called for positions below
		// getItemCount.
		return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The activated state lets the row layout's selector mark the current track; it changes
		// only when this row is bound again.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.title);
			description = (TextView)row.findViewById(R.id.description);
			row.setOnClickListener(this);
			// Registering the menu listener on the row makes a long press open its context menu.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is the row's current one; while the row's data is changing it is
			// RecyclerView.NO_POSITION (-1), for which getItem returns null.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
