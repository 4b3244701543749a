/*
 * Applies AudioService broadcasts to the main podcast screen, but only while
 * activity.isPlayingPlaylist() is true; otherwise every broadcast is dropped. STATE_CHANGED
 * redraws the list, and POSITION_CHANGED moves the seek bar and the elapsed-time text. ERROR puts
 * the service's message in the status line.
 */
package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast8185_AudioServiceReceiver extends BroadcastReceiver {
    final Podcast8185 activity;
    public Podcast8185_AudioServiceReceiver(Podcast8185 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.GaltaRen.broadcast.STATE_CHANGED".equals(action)) {
                final BaseAdapter baseAdapter = (BaseAdapter) activity
                        .getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.GaltaRen.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped without a seek bar, and a missing SEEK_POSITION
                // counts as 0 ms. The time view is looked up once and kept in the activity's field
                // for later broadcasts.
                if (activity.seekBar != null) {
                    final int msec = intent.getIntExtra(
                            "com.GaltaRen.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(msec);
                    final String timeText = Podcast8185.formatTime(msec);
                    if (activity.timeCurrentView == null) {
                        activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(timeText);
                    }
                }
            } else if ("com.GaltaRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown here.
            } else if ("com.GaltaRen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.GaltaRen.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.GaltaRen.extra.ERROR_MESSAGE");
                // A broadcast with no message leaves the current status text unchanged.
                if (errorMessage != null) {
                    activity.setStatusText(errorMessage);
                }
            }
        }
    }
}
