package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//--------------------------------------------------------------------------
//
//      CLASS AudioServiceReceiver
//
//--------------------------------------------------------------------------

/*
 * CLASS: AudioServiceReceiver
 */
public class Podcast8185_Episode_AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Receiver for AudioService broadcasts, registered in onStart and unregistered in onStop.
     */
    final Podcast8185_Episode activity;

    public Podcast8185_Episode_AudioServiceReceiver(Podcast8185_Episode activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.broadcast.STATE_CHANGED".equals(action)) {

            // ---
            // update state for play/pause button view
            // ---
            final String stateString =
                intent.getStringExtra("com.GaltaRen.extra.STATE");
            final int type = intent.getIntExtra("com.GaltaRen.extra.PLAYER_TYPE", 0);
            final AudioItem currentItem = intent.getParcelableExtra("com.GaltaRen.extra.CURRENT_ITEM");
            // Unless the broadcast is from player type 2, carries an item, and that item is the
            // playlist's current one at the shown index, the screen shows "not playing" with
            // progress at 0.
            if (type != 2 ||
                    activity.playlist == null ||
                    currentItem == null ||
                    activity.playlist.getCurrentIndex() != activity.trackIndex ||
                    !currentItem.isSameAs(activity.playlist.getCurrentItem())) {

                // if the current track isn't the one we're showing,
                // pause/stop is the most appropriate state
                activity.resetProgress();
                activity.updatePlayPauseButtons(false);
                activity.cancelPositionUpdates();
            } else {
                // STATE must name a PlaybackState constant; valueOf throws for any other text or
                // null.
                final PlaybackState state =
                        PlaybackState.valueOf(stateString);
                activity.updatePlayPauseButtons(state ==
                        PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    activity.setupSeekBar();
                    activity.cancelPositionUpdates();
                    activity.updateStatus(activity.statusOrDefault(activity.getCurrentUri(), CacheState.PLAYING));
                } else if (state == PlaybackState.Paused) {
                    activity.schedulePositionUpdates();
                    activity.updateStatus(CacheState.PAUSED);
                } else if (state == PlaybackState.Stopped) {
                    activity.resetProgress();
                    activity.cancelPositionUpdates();
                    activity.updateStatus(activity.statusOrDefault(activity.getCurrentUri(), CacheState.STOPPED));
                } else if (state == PlaybackState.Preparing) {
                    activity.cancelPositionUpdates();
                    if (activity.playlist != null) {
                        AudioItem media = activity.playlist.getItem(activity.trackIndex);
                        if (media != null &&
                                media.isRemote() &&
                                (activity.audioCache == null ||
                                !activity.audioCache.isInCache(media.getUri()))) {
                            activity.setStatusText(activity.getString(R.string.buffering));
                        }
                    }
                }
                // The "go to current track" item is refreshed only once this track reaches
                // Playing.
                if (PlaybackState.valueOf(stateString) ==
                        PlaybackState.Playing) {

                    // refresh the 'goto playing' menu item now that this
                    // track is playing
                    activity.updateGotoMenuItem();
                }
            }
        } else if ("com.GaltaRen.broadcast.POSITION_CHANGED".equals(action)) {

            // if our position has changed, update our position, but only
            // if the change is relevant to our track
            final String filename =
                intent.getStringExtra("com.GaltaRen.extra.FILE");
            // Only positions for the shown URI are applied. Each one is also stored in the cache
            // so restoreProgress can resume from it later.
            if (activity.isCurrentFile(filename)) {
                final int position =
                    intent.getIntExtra("com.GaltaRen.extra.SEEK_POSITION", 0);
                if (activity.getSeekBar() != null) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(FormatUtils.formatMillis(position));
                }

                // update our download cache with the latest progress
                if (activity.audioCache != null) {
                    activity.audioCache.setProgress(filename, position);
                }
            }
        } else if ("com.GaltaRen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            // nothing to do for now-playing text changes
        } else if ("com.GaltaRen.broadcast.TRACK_CHANGED".equals(action)) {

            // if the current track has changed, get the new track index
            final int newTrackIndex =
                intent.getIntExtra("com.GaltaRen.extra.TRACK_INDEX", -1);

            // only set things up correctly if we're a different track -
            // otherwise, we've gone and reset an existing track that's
            // playing
            if (newTrackIndex != activity.trackIndex) {
                activity.showTrack(newTrackIndex);
            }
        } else if ("com.GaltaRen.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the service is bound.
            if (activity.audioService != null) {
                activity.updateStatus(CacheState.ERROR);
            }
        }
    }
}
