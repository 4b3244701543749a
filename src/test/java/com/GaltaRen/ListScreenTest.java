/*
 * Exercises the episode list screen against a playlist file written before each test. A local HTTP
 * server on a free port answers any path with a 4096-byte audio/mpeg body. The two episode URIs on
 * that server are registered with Host.addMedia, and the playlist built from them is saved under
 * the file name the screen reads. Each test starts the screen, long-presses a row through
 * entries() to read its context menu, picks an entry with choose(), and then checks row text,
 * playback, started intents and toasts. Both menu helpers work on the latest dialog, so entries()
 * must run for a row before choose() or dismiss() act on it.
 */
package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	/**
	 * Created and started in setUp and stopped in tearDown, so each test gets its own server and
	 * port.
	 */
	private HttpServer server;
	private String uri1;
	private String uri2;

	/** A saved playlist of two episodes served by this machine, as the app saved it. */
	@Before
	public void setUp() throws Exception {
		// Port 0 asks the system for any free port; the port actually bound is read back from
		// getAddress() to build the episode URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request, whatever its path, gets the same 4096 zero bytes, and the length is
			// sent up front so the client reads a body of fixed size.
			byte[] body = new byte[4096];
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		uri1 = base + "/one.mp3";
		uri2 = base + "/two.mp3";
		Host.addMedia(uri1, 60000);
		Host.addMedia(uri2, 60000);
		// Split on '/', this path gives two parts, the folder "Podcast8185" and the playlist name,
		// which go to the builder together with the whole path.
		String path = "Podcast8185/podcast_playlist_349859_350066_8185";
		// The four arrays are read by index: uri1 is "First" with "About one", uri2 is "Second"
		// with "About two", and both are typed AUDIO.
		Playlist playlist = new PlaylistBuilder(path, path.split("/"))
				.setItemActivity("com.GaltaRen.Podcast8185_Episode")
				.expand(new String[] { uri1, uri2 }, new String[] { "First", "Second" },
						new String[] { "About one", "About two" }, new String[] { "AUDIO", "AUDIO" })
				.build();
		Context app = RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE, so the file is created or overwritten.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast8185_playlist.json", 0))) {
			new PlaylistStore(playlist).save(out);
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void listShowsEpisodesAndItsRowMenusDoTheirJobs() throws Exception {
		// One screen goes through download, stream, pause, share, a row tap and the
		// go-to-current-track menu in this order, because each step relies on the state the step
		// before it left.
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		ListView list = activity.getListView();
		// getChildCount counts the rows that are laid out, so child index 0 and 1 match the two
		// episodes only because both rows fit on screen.
		assertEquals(2, list.getChildCount());
		assertEquals("First", text(list, 0, R.id.row_title));
		assertEquals("Second", text(list, 1, R.id.row_title));
		// A row with nothing cached and nothing playing shows an empty status.
		assertEquals("", text(list, 0, R.id.row_status));

		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), entries(activity, 0));
		choose("Download");
		// choose() settles after the click, so the download from the local server has finished and
		// the row now reads Downloaded.
		assertEquals("Downloaded", text(list, 0, R.id.row_status));
		// Once the episode is cached the three fetch entries give way to Play, and Delete is
		// added.
		assertEquals(Arrays.asList("Play", "Delete", "Share"), entries(activity, 0));
		// entries() left the first row's menu open; it is closed here so that the next
		// getLatestDialog() returns the second row's menu.
		dismiss();

		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), entries(activity, 1));
		choose("Stream");
		assertTrue(activity.audioService.isPlaying());
		// Only the streamed row shows the current-track marker; the marker on the other row is
		// INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_current).getVisibility());
		// Advancing the main looper by two seconds runs the delayed work, and after it the row
		// reads Streaming.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals("Streaming", text(list, 1, R.id.row_status));
		// A row that is current and streaming offers Download plus the transport entries, without
		// Stream or Download and play.
		assertEquals(Arrays.asList("Download", "Pause", "Stop", "Rewind", "Share"), entries(activity, 1));
		choose("Pause");
		assertFalse(activity.audioService.isPlaying());

		// This only opens the first row's menu so that choose() can pick from it; its entries are
		// not checked.
		entries(activity, 0);
		choose("Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is "Listening to ", then the title, a space and the episode URI.
		assertEquals("Listening to First " + uri1, share.getStringExtra(Intent.EXTRA_TEXT));

		// A plain tap on the first row opens the episode screen for that row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		android.app.Activity opened = Host.openStarted(activity);
		assertTrue(opened instanceof Podcast8185_Episode);
		assertEquals("First", ((TextView) opened.findViewById(R.id.title_text)).getText().toString());

		// A fresh menu is filled by the screen itself, so findItem returns the screen's real go-to
		// item.
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast8185_Episode.class.getName(), episode.getComponent().getClassName());
		// Track index 1 is the second episode, the one streamed and paused above, so go-to opens
		// the current track and not the row tapped last.
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void rowMenuFollowsTheCacheState() throws Exception {
		// Sets the cache's status, saved progress and cached flag for the second row directly, and
		// reads that row's menu after each change.
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		AudioCacheService cache = activity.audioCache;
		cache.setStatus(uri2, CacheState.DOWNLOADING);
		// While an episode is downloading, only cancelling and sharing are offered.
		assertEquals(Arrays.asList("Cancel download", "Share"), entries(activity, 1));
		cache.setStatus(uri2, CacheState.QUEUED);
		// A queued episode can still be streamed, but it cannot be downloaded again.
		assertEquals(Arrays.asList("Stream", "Share"), entries(activity, 1));
		cache.setStatus(uri2, CacheState.STREAMING);
		assertEquals(Arrays.asList("Download", "Share"), entries(activity, 1));
		cache.setStatus(uri2, CacheState.NONE);
		// A saved position of 5000 ms adds Rewind even when nothing is cached.
		cache.setProgress(uri2, 5000);
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind", "Share"), entries(activity, 1));
		cache.setCached(uri2, true);
		// When the episode is cached and has a saved position, the menu offers Play and Rewind,
		// plus Delete for the file.
		assertEquals(Arrays.asList("Play", "Rewind", "Delete", "Share"), entries(activity, 1));
		choose("Rewind");
		// Rewind resets the saved position to 0, which takes Rewind out of the next menu.
		assertEquals(0, cache.getProgress(uri2));
		assertEquals(Arrays.asList("Play", "Delete", "Share"), entries(activity, 1));
	}

	@Test
	public void cachedCurrentRowWhilePlayingOffersPauseStopRewindAndDeletes() throws Exception {
		// Downloads the first episode, plays the local file, stops it and deletes it, checking the
		// menu of a cached row that is also current.
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		entries(activity, 0);
		choose("Download");
		// Playing a cached episode uses the file's path, not the URI, so that path is registered
		// with the same 60000 as well.
		Host.addMedia(activity.audioCache.getFilePath(uri1), 60000);
		assertEquals(Arrays.asList("Play", "Delete", "Share"), entries(activity, 0));
		choose("Play");
		assertTrue(activity.audioService.isPlaying());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// While the episode plays and is current, the menu has Pause, Stop and Rewind ahead of
		// Delete, and no Play.
		assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete", "Share"), entries(activity, 0));
		choose("Stop");
		assertFalse(activity.audioService.isPlaying());
		// The path is read before deleting so the file on disk can be checked afterwards.
		String file = activity.audioCache.getFilePath(uri1);
		entries(activity, 0);
		choose("Delete");
		// Polls up to 500 times, 10 ms apart, for at most about five seconds, until the deletion
		// toast appears; each pass settles so the main thread can show the toast.
		for (int i = 0; i < 500 && !"Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10); // the cache deletes the file on a worker thread
			Host.settle();
		}
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(new java.io.File(file).exists());
	}

	@Test
	public void withoutCacheOnlyShareAndWithoutCurrentTrackNoneToOpen() throws Exception {
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		AudioCacheService cache = activity.audioCache;
		// With no cache service, the row menu has nothing cache-based to offer.
		activity.audioCache = null;
		assertEquals(Arrays.asList("Share"), entries(activity, 0));
		dismiss();
		// The cache is restored so the menu check below runs with a working cache.
		activity.audioCache = cache;

		// The service gets a playlist with another path and no items, so none of this screen's
		// tracks is current.
		activity.audioService.setPlaylist(new PlaylistBuilder("other", new String[] { "other" }).build());
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// With no current track, nothing is started and a toast says so.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * row is a child index among the rows that are laid out, not an adapter position.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Long-presses the row and lists the entries of its context menu. */
	private static List<String> entries(Podcast8185 activity, int row) {
		ListView list = activity.getListView();
		// showContextMenuForChild returns false when nothing handled the long-press; the assert
		// then fails here instead of reading a dialog left from an earlier call.
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> result = new ArrayList<>();
		// The entries are read from the dialog's adapter in menu order.
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			result.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return result;
	}

	/**
	 * Clicks the entry in the latest dialog whose label matches exactly, then settles; if no entry
	 * matches, the test fails.
	 */
	private static void choose(String entry) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				Host.settle();
				return;
			}
		}
		fail("no entry " + entry);
	}

	/**
	 * Closes the latest dialog without choosing anything.
	 */
	private static void dismiss() {
		ShadowDialog.getLatestDialog().dismiss();
		Host.settle();
	}
}
