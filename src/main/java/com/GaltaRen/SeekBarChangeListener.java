package com.GaltaRen;

import android.widget.SeekBar;

/**
 * The episode screen's seek bar: a move by the user seeks the player when it holds the shown
 * track, otherwise it becomes the track's saved position, from which "play" starts.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final Podcast8185_Episode activity;

	public SeekBarChangeListener(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		activity.setTimeCurrent(FormatUtils.formatMillis(progress));
		AudioService service = activity.audioService;
		Playlist playlist = activity.playlist;
		if (service != null && playlist != null && service.isPrepared()
				&& playlist.hasSameSource(service.getPlaylist())
				&& service.getTrackIndex() == activity.trackIndex) {
			service.seekTo(progress);
		} else if (activity.audioCache != null && playlist != null
				&& playlist.getItem(activity.trackIndex) != null) {
			activity.audioCache.setProgress(activity.getCurrentUri(), progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
