package com.GaltaRen;

import android.os.AsyncTask;

/**
 * Hands the loaded audio cache to the episode list, whose rows then show each
 * episode's cache state.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, PlaylistDataSource> {
	private final Podcast8185 activity;

	public CacheLoadTask(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	protected PlaylistDataSource doInBackground(final Void... params) {
		return activity.audioCache;
	}

	@Override
	protected void onPostExecute(final PlaylistDataSource dataSource) {
		activity.cacheLoadTask = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) activity
				.getListAdapter();
		if (adapter != null) {
			adapter.setDataSource(dataSource);
		}
	}
}
