package com.GaltaRen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links a screen to the AudioService it binds: on connect the screen gets the service and shows
 * what it plays; on disconnect it loses the link.
 */
public class AudioServiceConnection implements ServiceConnection {
	private final Podcast8185 listActivity;
	private final Podcast8185_Episode episodeActivity;

	public AudioServiceConnection(Podcast8185 activity) {
		listActivity = activity;
		episodeActivity = null;
	}

	public AudioServiceConnection(Podcast8185_Episode activity) {
		listActivity = null;
		episodeActivity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioService service = ((AudioService.AudioBinder) binder).getService();
		if (listActivity != null) {
			listActivity.audioService = service;
			listActivity.serviceBound = true;
			// the service keeps the list's playlist, and the list the service's current track
			listActivity.syncServicePlaylist(listActivity.playlist);
			listActivity.invalidateOptionsMenu();
		} else {
			episodeActivity.audioService = service;
			episodeActivity.audioServiceBound = true;
			episodeActivity.setupSeekBar();
			episodeActivity.updateGotoMenuItem();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (listActivity != null) {
			listActivity.audioService = null;
			listActivity.serviceBound = false;
		} else {
			episodeActivity.audioService = null;
			episodeActivity.audioServiceBound = false;
		}
	}
}
