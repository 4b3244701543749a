package com.GaltaRen;

import android.widget.ScrollView;

/**
 * Scrolls the track info to its saved position, the top for a new dialog.
 */
public class ScrollToTopRunnable implements Runnable {
	private final Podcast8185 activity;
	private final ScrollView scrollView;

	public ScrollToTopRunnable(final Podcast8185 activity,
			final ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
