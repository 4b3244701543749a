/*
 * Receives AudioCacheService broadcasts for the episode screen and updates its status text,
 * download bar and menu items. Each broadcast is acted on only when its URI equals the activity's
 * current URI; LOADED instead has to name the activity's cache file. A DOWNLOADED or
 * ALREADY_IN_CACHE broadcast with AUTOPLAY set starts playback through the activity's
 * startPlaybackService, and without AUTOPLAY the item is marked DOWNLOADED. Either way the new
 * status is written back to the cache, together with the service's position when a service is
 * bound.
 */
package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

//--------------------------------------------------------------------------
//
//      CLASS AudioCacheServiceReceiver
//
//--------------------------------------------------------------------------

/*
 * CLASS: AudioCacheServiceReceiver
 */
public class Podcast8185_Episode_AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The activity's package-private fields and helpers are used directly, so all the null checks
     * on its services happen here.
     */
    final Podcast8185_Episode activity;

    public Podcast8185_Episode_AudioCacheServiceReceiver(Podcast8185_Episode activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename =
                intent.getStringExtra("com.GaltaRen.extra.FILENAME");
            // Only a load of this screen's own cache file can change which download items apply,
            // so the menu is refreshed just then.
            if (filename != null && filename.equals(Podcast8185_Episode.CACHE_FILENAME)) {
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (uri != null &&
                    uri.length() > 0 &&
                    uri.equals(activity.getCurrentUri())) {
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.GaltaRen.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String fromUri =
                intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(activity.getCurrentUri())) {

                // The progress bar is looked up lazily and hidden, because the download has
                // finished.
                if (activity.downloadProgress == null) {
                    activity.downloadProgress =
                        (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateMenuItems();

                final boolean autoplay =
                    intent.getBooleanExtra("com.GaltaRen.extra.AUTOPLAY", false);
                // With autoplay the PLAY intent carries the activity's trackIndex and player type,
                // and startPlaybackService binds the service first if needed.
                if (autoplay) {
                    Intent i = new Intent("com.GaltaRen.audio.action.PLAY", null, activity, AudioService.class);
                    activity.updateStatus(CacheState.PLAYING);

                    // store the new status, with the AudioService's position
                    // if it has one
                    if (fromUri != null &&
                            activity.audioCache != null &&
                            activity.playlist != null) {
                        // -1 stands for "no bound service", in which case only the status is
                        // stored and the saved progress is kept.
                        int position = -1;
                        if (activity.audioService != null) {
                            position = activity.audioService.getPosition();
                        }
                        if (position != -1) {
                            activity.audioCache.setProgressAndStatus(
                                    fromUri,
                                    position,
                                    CacheState.PLAYING);
                        } else {
                            activity.audioCache.setStatus(
                                    fromUri,
                                    CacheState.PLAYING);
                        }
                    }

                    // tell AudioService what track we're playing
                    i.putExtra("com.GaltaRen.extra.TRACK_INDEX", activity.trackIndex);
                    i.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);

                    activity.startPlaybackService(i);
                } else {
                    // Without autoplay the status shows DOWNLOADED and is stored the same way,
                    // with the position if a service is bound.
                    activity.updateStatus(CacheState.DOWNLOADED);

                    // store the new status, with the AudioService's position
                    // if it has one
                    if (fromUri != null &&
                            activity.audioCache != null &&
                            activity.playlist != null) {
                        int position = -1;
                        if (activity.audioService != null) {
                            position = activity.audioService.getPosition();
                        }
                        if (position != -1) {
                            activity.audioCache.setProgressAndStatus(
                                    fromUri,
                                    position,
                                    CacheState.DOWNLOADED);
                        } else {
                            activity.audioCache.setStatus(
                                    fromUri,
                                    CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.DELETED".equals(action)) {
            final String uri = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (uri != null &&
                    uri.length() > 0 &&
                    uri.equals(activity.getCurrentUri())) {

                activity.setStatusText(context.getString(R.string.status_deleted));
                if (activity.handler != null) {
                    // After 4.5 s a DeletedStatusReset is posted on the activity's handler; the
                    // toast is shown straight away.
                    activity.handler.postDelayed(new DeletedStatusReset(this), 4500L);
                }
                Toast.makeText(activity,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (uri != null &&
                    uri.length() > 0 &&
                    uri.equals(activity.getCurrentUri())) {
                activity.updateStatus(CacheState.CANCELLED);
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (uri != null &&
                    uri.length() > 0 &&
                    uri.equals(activity.getCurrentUri())) {

                final String message =
                    intent.getStringExtra("com.GaltaRen.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // A non-empty message is shown in the error_message format; otherwise the
                    // generic ERROR label is used.
                    activity.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    activity.updateStatus(CacheState.ERROR);
                }
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String filename = intent.getStringExtra("com.GaltaRen.extra.FILE");
            if (filename != null &&
                    filename.length() > 0 &&
                    filename.equals(activity.getCurrentUri())) {
                final String status = intent.getStringExtra("com.GaltaRen.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheState
                    // constant.
                    CacheState cacheState = CacheState.valueOf(status);
                    activity.updateStatus(cacheState);
                    activity.updateMenuItems();
                }
            }
        }
    }
}
