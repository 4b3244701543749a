package com.GaltaRen;

import android.os.Handler;

/**
 * Runs a callback every interval while running is set. The owner posts task
 * and sets running to start, and removes task and clears running to stop.
 */
public class ListAdapterHelper {
	final Handler handler = new Handler();
	final long interval = 1000;
	boolean running;
	final Runnable task;

	public ListAdapterHelper(final Runnable callback) {
		task = new Runnable() {
			@Override
			public void run() {
				callback.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
