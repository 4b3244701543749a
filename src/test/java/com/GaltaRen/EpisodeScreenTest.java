/*
 * Robolectric tests drive the episode screen of the podcast app end to end. A local HTTP server
 * answers every path with the same 40000-byte body as audio, and setUp writes a saved
 * three-episode playlist for the list screen to load. Most tests open the second episode by
 * tapping its row in the list, then check the screen's text, visibility, menus and seek bar as
 * service and cache broadcasts arrive. Host runs the app's services and idles loopers between
 * steps. Host.addMedia must register a source and its length before play is clicked, or the
 * shadowed MediaPlayer has nothing to play.
 */
package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * Only the length matters here; the download test compares the cached file's size with it.
	 */
	private final byte[] audio = new byte[40000];
	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port in every setUp, and binding to loopback keeps
		// the server local to the test run.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so one.mp3, two.mp3 and three.mp3 all return the
		// same body.
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The exact length is announced, so the client gets a fixed-length body of 40000
			// bytes.
			ex.sendResponseHeaders(200, audio.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(audio);
			}
		});
		server.start();
		// base ends in a slash, so each episode URI is base plus a file name, such as base +
		// "two.mp3".
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		// Host.open sets this state again on every launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the list loads this saved playlist (less than a day old) instead of expanding the arrays
		JSONArray items = new JSONArray();
		// Locale.US keeps day and month names English whatever the default locale is. The date is
		// 3 * 24 * 3600 * 1000 = 259,200,000 ms back, which the first test expects to see as "3
		// days ago".
		String published = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				.format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		for (String name : new String[] {"one", "two", "three"}) {
			// Duration 90 is in seconds and shows as "1:30", the same value formatsTimesAndSizes
			// checks with formatSeconds.
			items.put(new JSONObject().put("uri", base + name + ".mp3").put("title", "Episode " + name)
					.put("description", "About " + name).put("type", "AUDIO").put("published", published).put("duration", 90));
		}
		JSONObject playlist = new JSONObject().put("id", "podcast").put("sections", new JSONArray())
				.put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL").put("currentIndex", 0).put("items", items);
		JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", playlist);
		// getFileStreamPath resolves the name inside the app's private files directory.
		Files.write(app.getFileStreamPath("Podcast8185_playlist.json").toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, freeing its port.
		server.stop(0);
	}

	/** Starts the app and taps the row of the second episode, as the user opens the episode screen. */
	private Podcast8185_Episode openSecond() throws Exception {
		Podcast8185 list = Host.start(Podcast8185.class).get();
		ListView rows = list.getListView();
		// Position 1 and id 1 select the second row, "Episode two".
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		// Opens the screen from the intent the list recorded as started, since Robolectric only
		// records it.
		return (Podcast8185_Episode) Host.openStarted(list);
	}

	private static String text(Podcast8185_Episode screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns one of View.VISIBLE, INVISIBLE or GONE, which the tests compare directly.
	 */
	private static int shown(Podcast8185_Episode screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before the caller reads the screen.
		ShadowLooper.idleMainLooper();
	}

	/** The entries of the context menu a long press on the buttons opens. */
	private static List<String> contextMenu(Podcast8185_Episode screen) {
		// A long press on play opens the context menu as an AlertDialog whose list items are
		// MenuItems.
		screen.findViewById(R.id.play).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		// Dismissing it leaves no open dialog before the next step.
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	/** What the user's drag does: the bar moves, and its listener hears it came from the user. */
	private static void drag(SeekBar bar, int position) {
		bar.setProgress(position);
		// Calling the listener with fromUser true makes the screen treat the move as a user seek,
		// not as a progress update.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
	}

	@Test
	public void playsAnEpisodeOpenedFromTheList() throws Exception {
		Podcast8185_Episode screen = openSecond();
		assertEquals("Episode two", text(screen, R.id.title_text));
		// Index 1 of three items is shown counting from one.
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertEquals("3 days ago", text(screen, R.id.date_text));
		assertEquals("About two", text(screen, R.id.description_text));
		// Status stays empty until a play, cache or download event sets it.
		assertEquals("", text(screen, R.id.status_text));
		assertEquals("1:30", text(screen, R.id.time_total));

		// Play streams (the default play mode); the service's broadcasts drive buttons, status and seek bar
		Host.addMedia(base + "two.mp3", 90000);
		screen.findViewById(R.id.play).performClick();
		// Settling runs the started AudioService and delivers its state broadcasts to the screen.
		Host.settle();
		AudioService service = Host.service(AudioService.class);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(base + "two.mp3", service.getCurrentItem().getUri());
		assertEquals("Streaming", text(screen, R.id.status_text));
		assertEquals(View.GONE, shown(screen, R.id.play));
		assertEquals(View.VISIBLE, shown(screen, R.id.pause));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The maximum is the 90000 ms length registered with addMedia.
		assertEquals(90000, bar.getMax());
		// Advancing the main looper clock by 2 s moves playback, and the screen's periodic update
		// shows 0:02.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("0:02", text(screen, R.id.time_current));
		// At least rather than equal, because the bar updates on its own ticks.
		assertTrue(bar.getProgress() >= 2000);

		// dragging the bar moves playback
		drag(bar, 60000);
		ShadowLooper.idleMainLooper();
		// 60000 ms formats as "1:00".
		assertEquals("1:00", text(screen, R.id.time_current));
		assertTrue(service.getPosition() >= 60000);

		// paused: the current time blinks until playing again
		screen.findViewById(R.id.pause).performClick();
		Host.settle();
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		assertEquals("Paused", text(screen, R.id.status_text));
		assertEquals(View.VISIBLE, shown(screen, R.id.play));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The time toggles every second: hidden after one second, shown after two, hidden again
		// after three.
		assertEquals(View.INVISIBLE, shown(screen, R.id.time_current));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Play is pressed while the time is hidden, and the check below shows that it becomes
		// visible again.
		screen.findViewById(R.id.play).performClick();
		Host.settle();
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Streaming", text(screen, R.id.status_text));
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, shown(screen, R.id.time_current));
		// Still at or past 60000 ms, so playback resumed from the pause point instead of
		// restarting.
		assertTrue(service.getPosition() >= 60000);
	}

	@Test
	public void downloadFirstModeDownloadsThenPlaysTheFile() throws Exception {
		// commit writes synchronously, so the screen reads DOWNLOAD_FIRST as soon as it opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
		Podcast8185_Episode screen = openSecond();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "two.mp3";
		// The player opens the cached file, so the media is registered under the cache path, not
		// the URL.
		Host.addMedia(cache.generateFilePath(uri), 90000);
		screen.findViewById(R.id.play).performClick();
		Host.settle();
		assertTrue(cache.isInCache(uri));
		// The cached file holds exactly the 40000 bytes the server sent.
		assertEquals(audio.length, new File(cache.getFilePath(uri)).length());
		AudioService service = Host.service(AudioService.class);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.isPlayingLocalFile());
		// "Playing" rather than "Streaming" marks playback from the local file.
		assertEquals("Playing", text(screen, R.id.status_text));
		assertEquals(View.GONE, shown(screen, R.id.download_progress));
	}

	@Test
	public void menusOfferWhatTheCacheStateAllows() throws Exception {
		Podcast8185_Episode screen = openSecond();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "two.mp3";
		MenuBuilder menu = new MenuBuilder(screen);
		// The framework's order is create, then prepare; prepare is called again below after each
		// cache state change.
		screen.onCreateOptionsMenu(menu);

		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.cancel_download).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		// With nothing cached, all three play choices are offered.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream"), contextMenu(screen));

		// The status is set directly, with no download running.
		cache.setStatus(uri, CacheState.DOWNLOADING);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertTrue(menu.findItem(R.id.cancel_download).isVisible());
		assertEquals(Arrays.asList("Cancel download"), contextMenu(screen));
		// Reset to NONE so the download chosen below starts from an empty cache.
		cache.setStatus(uri, CacheState.NONE);

		// "download" from the options menu takes the episode into the cache
		screen.onOptionsItemSelected(menu.findItem(R.id.download));
		Host.settle();
		assertTrue(cache.isInCache(uri));
		assertEquals("Downloaded", text(screen, R.id.status_text));
		menu = new MenuBuilder(screen); // the screen rebuilt its menu while downloading
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.download).isVisible());
		assertFalse(menu.findItem(R.id.cancel_download).isVisible());
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertEquals(Arrays.asList("Play", "Delete"), contextMenu(screen));

		// "delete" from the context menu: the status says so for 4.5 s
		screen.findViewById(R.id.play).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Position 1 is "Delete" in the list ["Play", "Delete"].
		items.performItemClick(null, 1, 1);
		Host.settle();
		assertFalse(cache.isInCache(uri));
		assertEquals("Deleted", text(screen, R.id.status_text));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		// Still shown after 4 s and cleared by 5 s, consistent with a 4.5 s timeout.
		assertEquals("Deleted", text(screen, R.id.status_text));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("", text(screen, R.id.status_text));
	}

	@Test
	public void statusLineShowsCacheStatesAndDownloadProgress() throws Exception {
		Podcast8185_Episode screen = openSecond();
		String uri = base + "two.mp3";
		String change = "com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE";
		broadcast(new Intent(change).putExtra("com.GaltaRen.extra.FILE", uri).putExtra("com.GaltaRen.extra.STATUS", "QUEUED"));
		assertEquals("Queued", text(screen, R.id.status_text));
		// A broadcast for another episode's URI leaves this screen's status untouched.
		broadcast(new Intent(change).putExtra("com.GaltaRen.extra.FILE", base + "one.mp3").putExtra("com.GaltaRen.extra.STATUS", "ERROR"));
		assertEquals("Queued", text(screen, R.id.status_text));
		// STOPPED clears the status line.
		broadcast(new Intent(change).putExtra("com.GaltaRen.extra.FILE", uri).putExtra("com.GaltaRen.extra.STATUS", "STOPPED"));
		assertEquals("", text(screen, R.id.status_text));

		String progress = "com.GaltaRen.FileDownloader.broadcast.PROGRESS";
		broadcast(new Intent(progress).putExtra("com.GaltaRen.extra.FROM_URI", uri)
				.putExtra("com.GaltaRen.extra.PROGRESS_BYTES", 1024L * 1024).putExtra("com.GaltaRen.extra.TOTAL_BYTES", 4096L * 1024));
		// Sizes use decimal units: 1,048,576 bytes shows as 1.05 MB and 4,194,304 as 4.19 MB. The
		// bar counts in units of 1024 bytes, so it gets 4096 and 1024.
		assertEquals("Downloading: 1.05 MB of 4.19 MB", text(screen, R.id.status_text));
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(4096, bar.getMax());
		assertEquals(1024, bar.getProgress());
		// Without TOTAL_BYTES only the count is shown: 1500 bytes is 1.50 kB.
		broadcast(new Intent(progress).putExtra("com.GaltaRen.extra.FROM_URI", uri).putExtra("com.GaltaRen.extra.PROGRESS_BYTES", 1500L));
		assertEquals("Downloading: 1.50 kB", text(screen, R.id.status_text));

		broadcast(new Intent("com.GaltaRen.FileDownloader.broadcast.ERROR").putExtra("com.GaltaRen.extra.FROM_URI", uri)
				.putExtra("com.GaltaRen.extra.ERROR_MESSAGE", "HTTP 404"));
		assertEquals("Error: HTTP 404", text(screen, R.id.status_text));
		// An error hides the progress bar.
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void aPlaylistHandedOverWithoutATrackShowsNoneUntilOneIsGiven() throws Exception {
		// The playlist comes from the list activity after it has loaded the saved file.
		Playlist playlist = Host.start(Podcast8185.class).get().playlist;
		// The intent carries a PLAYLIST but no TRACK_INDEX, so no episode is chosen.
		Podcast8185_Episode screen = Host.open(Podcast8185_Episode.class,
				new Intent(app, Podcast8185_Episode.class).putExtra("PLAYLIST", playlist)).get();
		broadcast(new Intent("com.GaltaRen.broadcast.STATE_CHANGED").putExtra("com.GaltaRen.extra.STATE", "Stopped")
				.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2));
		// A stopped state broadcast does not pick a track, so the title stays empty.
		assertEquals("", text(screen, R.id.title_text));
		// TRACK_INDEX 1 then selects the second episode.
		screen.onNewIntent(new Intent(app, Podcast8185_Episode.class).putExtra("TRACK_INDEX", 1));
		assertEquals("Episode two", text(screen, R.id.title_text));
	}

	@Test
	public void seekingAnIdleEpisodeSetsWherePlayStarts() throws Exception {
		Podcast8185_Episode screen = openSecond();
		String uri = base + "two.mp3";
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		drag(bar, 30000);
		assertEquals("0:30", text(screen, R.id.time_current));
		// A drag while nothing plays is saved as the cache service's progress for that URI: 30000
		// ms, shown as 0:30.
		assertEquals(30000, Host.service(AudioCacheService.class).getProgress(uri));
		Host.addMedia(uri, 90000);
		screen.findViewById(R.id.play).performClick();
		Host.settle();
		// Play then starts from the saved 30000 ms, not from zero.
		assertTrue(Host.service(AudioService.class).getPosition() >= 30000);
	}

	@Test
	public void formatsTimesAndSizes() {
		// 999 ms truncates to 0:00; 61000 is 1:01; 3723000 ms is 1 h 2 min 3 s, shown as 1:02:03.
		assertEquals("0:00", FormatUtils.formatMillis(999));
		assertEquals("1:01", FormatUtils.formatMillis(61000));
		assertEquals("1:02:03", FormatUtils.formatMillis(3723000));
		assertEquals("1:30", FormatUtils.formatSeconds(90));
		// a 3 GiB download still fits the progress bar's int
		assertEquals(3 * 1024 * 1024, FormatUtils.toProgressUnits(3L << 30));
	}
}
