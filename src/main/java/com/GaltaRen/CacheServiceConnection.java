package com.GaltaRen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's link to AudioCacheService. On connect it asks once for the screen's cache
 * file and shows the cache's view of the shown track (status, saved position, menu).
 */
public class CacheServiceConnection implements ServiceConnection {

	final Podcast8185_Episode activity;

	public CacheServiceConnection(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCache = ((ServiceBinder) binder).getService();
		activity.cacheServiceBound = true;
		if (!activity.cacheLoadRequested) {
			activity.cacheLoadRequested = true;
			activity.audioCache.requestCache(Podcast8185_Episode.CACHE_FILENAME);
		}
		if (activity.playlist != null) {
			activity.showTrack(activity.trackIndex);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCache = null;
		activity.cacheServiceBound = false;
	}
}
