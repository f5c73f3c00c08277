/*
 * Shows a Playlist in a RecyclerView, one row per track. Taps and long presses are passed as
 * adapter positions to the two listeners that the owner supplies. The playing mark is read from
 * AudioService's static playing item at bind time. The adapter is not told when playback changes,
 * so a row shows a new mark only when it is bound again.
 */
package com.garvevik.screaming;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, with its title and a mark on the track that plays. A tap
 * selects the track and a long press opens its context menu.
 */
final class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {

	interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * A null playlist gives no rows.
	 */
	private Playlist playlist;

	AudioTrackAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is bound again, which also refreshes the playing marks.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing item shows an empty title, and isPlayingItem(null) is false, so its mark is
		// hidden.
		holder.titleView.setText((item != null) ? item.title : "");
		// INVISIBLE keeps the mark's space in the layout, so titles stay in line whether or not
		// the row plays.
		holder.playingView.setVisibility(AudioService.isPlayingItem(item) ? View.VISIBLE : View.INVISIBLE);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView playingView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			playingView = itemView.findViewById(R.id.row_playing);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed or a layout is pending, and the listener gets that value as it is.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// As with taps, the index may be NO_POSITION, and the listener fills the menu for that
			// index.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
