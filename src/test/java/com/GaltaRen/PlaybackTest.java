package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static void route(String action, Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		Service s = Host.service(cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
				new ComponentName(app, cls), s.onBind(new Intent(app, cls)));
	}

	@Test
	public void probe() {
		route(AudioCacheService.ACTION_START, AudioCacheService.class);
		route(AudioService.ACTION_START, AudioService.class);
		route(AudioService.ACTION_PLAY, AudioService.class);
		Podcast8185 list = Host.start(Podcast8185.class).get();
		System.out.println("audioService=" + list.audioService + " playlist=" + list.playlist + " cache=" + list.audioCache);
		AudioService s = Host.service(AudioService.class);
		System.out.println("svc cache=" + s.audioCache + " svc playlist=" + s.getPlaylist());
		for (AudioItem i : list.playlist.getItems()) System.out.println(i.getUri() + " " + i.getType());
	}
}
