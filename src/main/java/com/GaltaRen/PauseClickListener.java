/*
 * Passes each click straight to the episode screen's pausePlayback, which decides what pausing
 * does.
 */
package com.GaltaRen;

import android.view.View;

/**
 * The episode screen's pause button.
 */
public class PauseClickListener implements View.OnClickListener {

	final Podcast8185_Episode activity;

	public PauseClickListener(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.pausePlayback();
	}
}
