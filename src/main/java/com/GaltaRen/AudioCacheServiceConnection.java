package com.GaltaRen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode list's link to AudioCacheService. On connect it asks the cache
 * for the list's cache file; the cache's LOADED broadcast then brings the
 * cache to the rows.
 */
public class AudioCacheServiceConnection implements ServiceConnection {
	private final Podcast8185 activity;

	public AudioCacheServiceConnection(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		activity.audioCache = ((ServiceBinder) binder).getService();
		activity.audioCacheBound = true;
		activity.audioCache.requestCache("Podcast8185_cache.dat");
		// A cache already loaded from that file sends no LOADED broadcast.
		final PlaylistAdapter adapter = (PlaylistAdapter) activity
				.getListAdapter();
		if (adapter != null) {
			adapter.setDataSource(activity.audioCache);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		activity.audioCache = null;
		activity.audioCacheBound = false;
	}
}
