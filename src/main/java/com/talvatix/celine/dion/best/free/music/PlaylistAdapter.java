/*
 * Binds a Playlist to RecyclerView rows from R.layout.playlist_row and passes taps and long
 * presses to the two listeners with the row's adapter position. The highlight is computed only
 * while binding, so after the playlist's current index changes, the adapter has to be notified
 * before the bold row moves.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description; the current item's row has a bold
 * title and a tinted background. A tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/**
	 * ARGB color behind the current row; other rows get TRANSPARENT, so a recycled view drops an
	 * old tint.
	 */
	private static final int CURRENT_ROW_COLOR = 0x3321A1F2;

	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnItemMenuListener
	{
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	public Playlist playlist;
	private final Context context;
	private final OnTrackClickListener onTrackClickListener;
	private final OnItemMenuListener onItemMenuListener;

	public PlaylistAdapter(Context context, OnTrackClickListener onTrackClickListener,
			OnItemMenuListener onItemMenuListener, Playlist playlist)
	{
		this.context = context;
		this.onTrackClickListener = onTrackClickListener;
		this.onItemMenuListener = onItemMenuListener;
		this.playlist = playlist;
	}

	/**
	 * notifyDataSetChanged rebinds every row, since the new list may differ in length and content.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows an empty list instead of failing.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// position is below getItemCount, so getItem finds an item here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		holder.description.setText(item.description);
		// Hidden for null or "", which includes the "" that a loaded track without a description
		// gets.
		holder.description.setVisibility(item.description == null || item.description.length() == 0 ? View.GONE : View.VISIBLE);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	/**
	 * Inner, not static, so its listeners can reach the adapter's two callbacks.
	 */
	class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the position at click time, which stays right after rows move without
					// rebinding.
					onTrackClickListener.onTrackClick(getAdapterPosition());
				}
			});
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					onItemMenuListener.onCreateItemMenu(menu, getAdapterPosition());
				}
			});
			view.setLongClickable(true);
		}
	}
}
