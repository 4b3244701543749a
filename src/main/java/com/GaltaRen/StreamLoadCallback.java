package com.GaltaRen;

/**
 * Shows the track info dialog with what a live stream's loader read.
 */
public class StreamLoadCallback implements TrackInfoTask.Callback {
	private final Podcast8185 activity;
	private final AudioItem audioItem;

	public StreamLoadCallback(final Podcast8185 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(final String[] info) {
		TrackInfoTask.showTrackInfo(activity, audioItem, info);
	}
}
