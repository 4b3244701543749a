/*
 * Per-episode cache records, keyed by the episode's URI string: its CacheState, progress, and the
 * downloaded file's path and name, plus a settable CacheListener. The adapter reads getStatus for
 * each row's label, and the receivers write status and progress back.
 */
package com.GaltaRen;

// per-URI cache data of the playlist's episodes: state, downloaded file and saved position
public interface PlaylistDataSource {
	CacheItem getCacheItem(String uri);
	CacheState getStatus(String uri);
	String getCachePath();
	boolean isInCache(String uri);
	boolean hasItem(String uri);
	String getFilePath(String uri);
	void setListener(CacheListener cacheListener);
	void setCached(String uri, boolean cached);
	void setFilePath(String uri, String path);
	void setProgressAndStatus(String uri, int progress, CacheState status);
	void setProgress(String uri, int progress);
	void setStatus(String uri, CacheState status);
	int getProgress(String uri);
	String generateFilePath(String uri);
	String getFileName(String uri);
}
