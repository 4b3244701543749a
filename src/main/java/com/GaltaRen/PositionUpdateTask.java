package com.GaltaRen;

import android.widget.SeekBar;

/**
 * Moves the episode screen's seek bar and current time with the player once a second while it
 * plays the shown track.
 */
public class PositionUpdateTask implements Runnable {

	final Podcast8185_Episode activity;

	public PositionUpdateTask(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AudioService service = activity.audioService;
		Playlist playlist = activity.playlist;
		SeekBar seekBar = activity.getSeekBar();
		if (seekBar == null) {
			return;
		}
		// one tick chain at a time, however often the task was posted
		seekBar.removeCallbacks(this);
		if (service != null && playlist != null && service.isPlaying()
				&& playlist.hasSameSource(service.getPlaylist())
				&& service.getTrackIndex() == activity.trackIndex) {
			int position = service.getPosition();
			seekBar.setProgress(position);
			activity.setTimeCurrent(FormatUtils.formatMillis(position));
			seekBar.postDelayed(this, 1000L);
		}
	}
}
