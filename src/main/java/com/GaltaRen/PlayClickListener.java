package com.GaltaRen;

import android.view.View;

/**
 * The episode screen's play button: plays the shown track in the default play mode.
 */
public class PlayClickListener implements View.OnClickListener {

	final Podcast8185_Episode activity;

	public PlayClickListener(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.playWithMode(activity.playMode);
	}
}
