/*
 * Fills the list rows for a playlist's tracks. getView inflates playlist_row only when no recycled
 * view is passed in. It then sets the title, a status label that the data source gives for the
 * track's URI, and a marker that is visible only at the playlist's current index. setPlaylist and
 * setDataSource swap in the backing objects and call notifyDataSetChanged so the list redraws.
 */
package com.GaltaRen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the episode list: each episode's title, its cache status, and a
 * mark on the playlist's current track.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private PlaylistDataSource dataSource;

	public PlaylistAdapter(final Context context, final Playlist playlist,
			final PlaylistDataSource dataSource) {
		this.context = context;
		this.playlist = playlist;
		this.dataSource = dataSource;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setDataSource(final PlaylistDataSource dataSource) {
		this.dataSource = dataSource;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives zero rows. The list only asks getItem and getView for positions
		// below this count, so they can use the playlist directly.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(final int position) {
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.playlist_row,
					parent, false);
		}
		final AudioItem audioItem = getItem(position);
		((TextView) view.findViewById(R.id.row_title)).setText(audioItem
				.getTitle());
		// The status starts empty so a recycled row never keeps another track's label when there
		// is no data source.
		String status = "";
		if (dataSource != null) {
			status = dataSource.getStatus(audioItem.getUri()).getLabel(context);
		}
		((TextView) view.findViewById(R.id.row_status)).setText(status);
		final boolean current = playlist.getCurrentIndex() == position;
		// INVISIBLE rather than GONE keeps the marker's space, so row layouts stay the same
		// whether or not a row is current.
		view.findViewById(R.id.row_current).setVisibility(
				current ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
