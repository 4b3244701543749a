package com.GaltaRen;

import android.widget.Toast;

/**
 * Ends the track info progress dialog when an asset could not be opened.
 */
public class AssetErrorRunnable implements Runnable {
	private final Podcast8185 activity;
	private final AudioItem audioItem;

	public AssetErrorRunnable(final Podcast8185 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		activity.removeDialog(TrackInfoTask.DIALOG_DOWNLOADING_TRACK);
		Toast.makeText(activity,
				activity.getString(R.string.error_message, audioItem.getUri()),
				Toast.LENGTH_LONG).show();
	}
}
