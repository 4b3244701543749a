package com.GaltaRen;

/**
 * Shows the track info dialog with the tags a file or asset loader read.
 */
public class AssetLoadCallback implements TrackInfoTask.Callback {
	private final Podcast8185 activity;
	private final AudioItem audioItem;

	public AssetLoadCallback(final Podcast8185 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(final String[] info) {
		TrackInfoTask.showTrackInfo(activity, audioItem, info);
	}
}
