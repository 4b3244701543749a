package com.GaltaRen;

// per-URI cache data of the playlist's episodes: state, downloaded file and saved position
public interface PlaylistDataSource {
	CacheItem getCacheItem(String filename);
	CacheState getStatus(String filename);
	String getCachePath();
	boolean isInCache(String filename);
	boolean hasItem(String filename);
	String getFilePath(String filename);
	void setListener(CacheListener cacheListener);
	void setCached(String filename, boolean cached);
	void setFilePath(String filename, String path);
	void setProgressAndStatus(String filename, int progress, CacheState status);
	void setProgress(String filename, int progress);
	void setStatus(String filename, CacheState status);
	int getProgress(String filename);
	String generateFilePath(String filename);
	String getFileName(String filename);
}
