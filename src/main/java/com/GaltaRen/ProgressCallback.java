package com.GaltaRen;

import android.view.View;

/**
 * Run every interval while playback of the shown track is paused: blinks the current time.
 * cancelPositionUpdates shows it again.
 */
public class ProgressCallback implements Runnable {

	final Podcast8185_Episode activity;

	public ProgressCallback(Podcast8185_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.timeCurrentView == null) {
			activity.timeCurrentView = (android.widget.TextView) activity.findViewById(R.id.time_current);
		}
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setVisibility(
					activity.timeCurrentView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
