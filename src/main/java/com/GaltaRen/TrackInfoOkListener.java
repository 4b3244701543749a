/*
 * The dialog's button handler clears showingTrackInfo before dismissing, the same flag
 * TrackInfoCancelListener clears when the dialog is cancelled instead.
 */
package com.GaltaRen;

import android.content.DialogInterface;

/**
 * Closes the track info dialog.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Podcast8185 activity;

	public TrackInfoOkListener(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.showingTrackInfo = false;
		dialog.dismiss();
	}
}
