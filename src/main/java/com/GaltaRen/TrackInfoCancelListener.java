/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, as
 * TrackInfoOkListener does for its button.
 */
package com.GaltaRen;

import android.content.DialogInterface;

/**
 * Notes that the track info dialog was cancelled.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Podcast8185 activity;

	public TrackInfoCancelListener(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
