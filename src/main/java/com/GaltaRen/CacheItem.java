package com.GaltaRen;

// what the cache knows of one URI: its state, whether its file is downloaded, where, and the saved position
public class CacheItem {
	CacheState status = CacheState.NONE;
	boolean cached;
	String filePath = "";
	int progress = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
