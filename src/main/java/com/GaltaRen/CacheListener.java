package com.GaltaRen;

// told when the status of a URI in the cache changes
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
