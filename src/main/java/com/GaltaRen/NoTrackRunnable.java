package com.GaltaRen;

import android.widget.Toast;

/**
 * Ends the track info progress dialog when there is no track to read.
 */
public class NoTrackRunnable implements Runnable {
	private final Podcast8185 activity;

	public NoTrackRunnable(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(TrackInfoTask.DIALOG_DOWNLOADING_TRACK);
		Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
	}
}
