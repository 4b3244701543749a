package com.GaltaRen;

/**
 * Puts the screen's playlist into its list.
 */
public class UpdateRunnable implements Runnable {
	private final Podcast8185 activity;

	public UpdateRunnable(final Podcast8185 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateListAdapter(activity.getListView());
	}
}
