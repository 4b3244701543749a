package com.GaltaRen;

// after a cached file is deleted: the entry is no longer cached, and DELETED is broadcast
public class DeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String filePath;

	public DeleteCallback(AudioCacheService service, String uri, String filePath) {
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, filePath);
		} else {
			service.broadcastErrorFile(uri);
		}
	}
}
