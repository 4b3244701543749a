/*
 * Applies AudioCache broadcasts to the main podcast screen by dispatching on the intent action. A
 * status change or a load of this screen's cache file redraws the list. A finished or already
 * cached download of a playlist track can start playback of that track. Deletions and errors show
 * a toast. It works directly on the activity's fields, such as playlist and audioService.
 */
package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Handles AudioCacheService events.
 */
public class Podcast8185_AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose list adapter, playlist and audio service each broadcast reads or changes.
     */
    final Podcast8185 activity;
    public Podcast8185_AudioCacheServiceReceiver(Podcast8185 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE"
                .equals(action)) {
            // A status change only needs the rows redrawn. If no adapter is set yet, there is
            // nothing to redraw.
            final BaseAdapter baseAdapter = (BaseAdapter) this.activity
                    .getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.DOWNLOADED"
                .equals(action)
                || "com.GaltaRen.AudioCache.broadcast.ALREADY_IN_CACHE"
                .equals(action)) {
            // FROM_URI is matched against the playlist by indexOfUri. A null or empty extra, a
            // null playlist, or -1 (a URI not in the playlist) all end handling without any
            // effect.
            final String fileName = intent
                    .getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0) {
                int itemPosition = -1;
                if (this.activity.playlist != null) {
                    itemPosition = this.activity.playlist
                            .indexOfUri(fileName);
                }
                if (itemPosition != -1) {
                    // Playback starts only when AUTOPLAY is true; a missing extra counts as false.
                    final boolean autoplay = intent.getBooleanExtra(
                            "com.GaltaRen.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A bound service first gets the activity's playlist, so the TRACK_INDEX
                        // sent below points into the same list. Without a bound service this is
                        // skipped, and the PLAY intent is still sent.
                        if (this.activity.audioService != null) {
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.applyPlaylist();
                            this.activity.audioService.setUserAction(true);
                        }

                        // Play the downloaded file.
                        final Intent serviceIntent = new Intent(
                                "com.GaltaRen.audio.action.PLAY", null,
                                this.activity, AudioService.class);
                        serviceIntent.putExtra("com.GaltaRen.extra.TRACK_INDEX", itemPosition);
                        serviceIntent.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
                        this.activity.startService(serviceIntent);
                        this.activity.startAudioService();
                    }
                }
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.DELETED".equals(action)) {
            final String fileName = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0) {
                // The deletion toast appears only for a URI in the current playlist; a null
                // playlist counts as not in the list.
                boolean inList = false;
                if (this.activity.playlist != null) {
                    final int itemPosition = this.activity.playlist
                            .indexOfUri(fileName);
                    inList = itemPosition != -1;
                }
                if (inList) {
                    final String deletedMessage = this.activity.getString(R.string.downloaded_file_deleted);
                    final Toast toast = Toast.makeText(this.activity, deletedMessage, Toast.LENGTH_LONG);
                    toast.show();

                }
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.LOADED".equals(action)) {
            final String fileName = intent
                    .getStringExtra("com.GaltaRen.extra.FILENAME");
            // Only a LOADED broadcast for Podcast8185_cache.dat is acted on. The cache is reloaded
            // before the rows are redrawn.
            if (fileName != null
                    && fileName
                    .equals("Podcast8185_cache.dat")) {
                this.activity.loadAudioCache();

                final BaseAdapter baseAdapter = (BaseAdapter) this.activity
                        .getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        } else if ("com.GaltaRen.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do when a download is cancelled.
        } else if ("com.GaltaRen.AudioCache.broadcast.ERROR".equals(action)) {
            // Unlike the download branches, errors are not filtered by URI. Any non-empty message
            // is shown, and a null or empty one is ignored.
            final String errorMessage = intent
                    .getStringExtra("com.GaltaRen.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                final Toast toast = Toast.makeText(this.activity,
                        errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
