package com.GaltaRen;

// the listener of a cache swapped in by the loader receiver: status changes are broadcast by its service
public class LoaderCacheListener implements CacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		receiver.service.broadcastStatusChange(uri, status);
	}
}
