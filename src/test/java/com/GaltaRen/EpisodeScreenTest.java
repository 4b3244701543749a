package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	private final byte[] audio = new byte[40000];
	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, audio.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(audio);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the list loads this saved playlist (less than a day old) instead of expanding the arrays
		JSONArray items = new JSONArray();
		String published = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		for (String name : new String[] {"one", "two", "three"}) {
			items.put(new JSONObject().put("uri", base + name + ".mp3").put("title", "Episode " + name)
					.put("description", "About " + name).put("type", "AUDIO").put("published", published).put("duration", 90));
		}
		JSONObject playlist = new JSONObject().put("id", "podcast").put("sections", new JSONArray())
				.put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL").put("currentIndex", 0).put("items", items);
		JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist);
		Files.write(app.getFileStreamPath("Podcast8185_playlist.json").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the app and taps the row of the second episode, as the user opens the episode screen. */
	private Podcast8185_Episode openSecond() throws Exception {
		Podcast8185 list = Host.start(Podcast8185.class).get();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		return (Podcast8185_Episode) Host.openStarted(list);
	}

	private static String text(Podcast8185_Episode screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int shown(Podcast8185_Episode screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void explore() throws Exception {
		Podcast8185_Episode ep = openSecond();
		for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text, R.id.time_current, R.id.time_total}) {
			System.out.println(ep.getResources().getResourceEntryName(id) + ": " + text(ep, id) + " vis " + shown(ep, id));
		}
		String uri = base + "two.mp3";
		Host.addMedia(uri, 90000);
		ep.findViewById(R.id.play).performClick();
		Host.settle();
		SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
		System.out.println("state " + ep.audioService.getPlaybackState() + " status " + text(ep, R.id.status_text)
				+ " play " + shown(ep, R.id.play) + " pause " + shown(ep, R.id.pause) + " max " + bar.getMax() + " total " + text(ep, R.id.time_total));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		System.out.println("pos " + bar.getProgress() + " " + text(ep, R.id.time_current));
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		System.out.println("seek pos " + ep.audioService.getPosition() + " " + text(ep, R.id.time_current));
		ep.findViewById(R.id.pause).performClick();
		Host.settle();
		System.out.println("state " + ep.audioService.getPlaybackState() + " status " + text(ep, R.id.status_text) + " play " + shown(ep, R.id.play));
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			System.out.println("blink " + shown(ep, R.id.time_current));
		}
		ep.findViewById(R.id.play).performClick();
		Host.settle();
		System.out.println("state " + ep.audioService.getPlaybackState() + " status " + text(ep, R.id.status_text) + " time " + shown(ep, R.id.time_current) + " pos " + ep.audioService.getPosition());
	}
}
