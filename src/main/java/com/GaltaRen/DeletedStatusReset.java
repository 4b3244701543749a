package com.GaltaRen;

/**
 * Clears the "deleted" status text a while after a delete.
 */
public class DeletedStatusReset implements Runnable {

	final Podcast8185_Episode_AudioCacheServiceReceiver receiver;

	public DeletedStatusReset(Podcast8185_Episode_AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.activity.setStatusText("");
	}
}
