/*
 * Answers the playlist manager's broadcasts for the main screen. A loaded or expanded playlist
 * replaces the screen's playlist, keeps the old playlist's repeat mode and the screen's shuffle
 * mode, is synced to the service and put into the list. The audio service is switched to the new
 * playlist only when it had no playlist, or one with the same source as the screen's old playlist.
 * A failed load asks for the playlist to be expanded, and an expand error ends the progress
 * display.
 */
package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast8185_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The screen whose playlist, list, menu and audio service these broadcasts update. It is set
     * once, at construction.
     */
    final Podcast8185 activity;
    public Podcast8185_PlaylistManagerReceiver(Podcast8185 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced, because it compares the service's
            // playlist with the playlist the screen showed until now. With no bound service it
            // stays false, so the service is left alone below.
            boolean replacePlayer = false;
            if (activity.audioService != null) {
                final Playlist servicePlaylist = activity.audioService
                        .getPlaylist();
                replacePlayer = servicePlaylist == null
                        || servicePlaylist.hasSameSource(activity.playlist);
            }
            // The modes are read from the outgoing state so that the new playlist keeps them. With
            // no previous playlist, repeat falls back to OFF.
            final RepeatMode repeatMode = (activity.playlist != null) ? activity.playlist.getRepeatMode() : RepeatMode.OFF;
            final ShuffleMode shuffleMode = activity.getShuffleMode();
            final Playlist newPlaylist = intent.getParcelableExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST");
            // A broadcast without a PLAYLIST extra leaves the screen and the service unchanged.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());

                // Only this branch saves; the expanded branch below does not.
                activity.savePlaylist();

                // Example: the service holds the old playlist from the same source, so it is
                // handed the new one and applies it. If the service plays another source, it keeps
                // playing that one.
                if (replacePlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }

                // Invalidate the option menus so the menu items match the
                // new playlist.
                activity.invalidateOptionsMenu();
            }
        } else if ("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist.
            activity.expandPlaylist();
        } else if ("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same steps as PLAYLIST_LOADED, without the save. The check is again made against
            // the old screen playlist, before it is replaced.
            boolean resetAudioServicePlaylist = false;
            if (activity.audioService != null) {
                final Playlist servicePlaylist = activity.audioService
                        .getPlaylist();
                resetAudioServicePlaylist = servicePlaylist == null
                        || servicePlaylist.hasSameSource(activity.playlist);
            }
            final RepeatMode repeatMode = (activity.playlist != null) ? activity.playlist.getRepeatMode() : RepeatMode.OFF;
            final ShuffleMode shuffleMode = activity.getShuffleMode();
            final Playlist newPlaylist = intent.getParcelableExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());

                if (resetAudioServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }

                // Invalidate the option menus so the menu items match the
                // new playlist.
                activity.invalidateOptionsMenu();
            }
            // Runs even when the PLAYLIST extra is missing, so an expand result always ends the
            // progress display.
            activity.hideProgress();
        } else if ("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist has been saved.
        } else if ("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra(
                    "com.GaltaRen.PlaylistManager.extra.STATUS");
            // An error without a STATUS extra is ignored.
            if (status != null) {
                final PlaylistStatus playlistStatus = PlaylistStatus
                        .valueOf(status);
                // Only ERROR_EXPANDING has an effect here, ending the progress display; every
                // other status is ignored.
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
