/*
 * Notifies the episode list's adapter so its rows are bound again from current data.
 */
package com.GaltaRen;

import android.widget.BaseAdapter;

/**
 * Redraws the rows of the episode list.
 */
public class ListUpdateCallback implements Runnable {
	private final Podcast8185 activity;

	public ListUpdateCallback(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		// Before the list has an adapter there is nothing to redraw.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
