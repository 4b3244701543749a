/*
 * When the progress dialog is cancelled, interrupts and drops the running track info load, if any,
 * and forgets the item that was being loaded.
 */
package com.GaltaRen;

import android.content.DialogInterface;

/**
 * Stops loading track info when its progress dialog is cancelled.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast8185 activity;

	public ProgressCancelListener(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			activity.loadTask = null;
		}
		activity.trackInfoItem = null;
	}
}
