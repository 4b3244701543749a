/*
 * The service is fixed at construction; getService returns that same object to every caller.
 */
package com.GaltaRen;

import android.os.Binder;

// gives bound clients the running AudioCacheService
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
