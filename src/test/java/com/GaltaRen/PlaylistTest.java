/*
 * Covers the playlist model, its builder, the playlist manager service and the date parser.
 * Manager tests call onHandleIntent directly on a created service through handle(), which returns
 * the newest broadcast the call sent, or null if it sent none. Requests carry a file name and,
 * where needed, a playlist, under extra keys built from a shared prefix; actions and broadcasts
 * are fixed prefixes followed by names such as SAVE or PLAYLIST_LOADED. Model tests use a
 * three-item playlist whose last item is a live stream.
 */
package com.GaltaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The file name the list screen saves to, as the first test checks, so the manager tests read
	 * and write that same file.
	 */
	private static final String FILE = "Podcast8185_playlist.json";
	/**
	 * Extra keys are this prefix followed by a name such as FILENAME, PLAYLIST or STATUS.
	 */
	private static final String EXTRA = "com.GaltaRen.PlaylistManager.extra.";
	/**
	 * Requests to the manager and the broadcasts it sends each start with their own prefix.
	 */
	private static final String ACTION = "com.GaltaRen.Podcast8185.PlaylistManager.action.";
	private static final String BROADCAST = "com.GaltaRen.Podcast8185.PlaylistManager.broadcast.";

	@Test
	public void listShowsExpandedEpisodesAndRefreshExpandsAgain() throws Exception {
		Podcast8185 activity = Host.start(Podcast8185.class).get();
		String[] titles = activity.getResources().getStringArray(R.array.Podcast8185_track_titles);
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(titles.length, adapter.getCount());
		assertEquals(titles[1], ((AudioItem) adapter.getItem(1)).getTitle());
		File saved = activity.getFileStreamPath(FILE);
		assertTrue(saved.exists());
		// Right after the screen saves, loadStatus reports SAVED; after a manager LOAD it reports
		// FRESH, as the next test shows.
		assertEquals(PlaylistStatus.SAVED, Podcast8185_PlaylistManager.loadStatus(activity));

		// The file is deleted first so the last check can show that the refresh saved a new one.
		saved.delete();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// The refresh item carries an action view while the work runs, and loses it once the work
		// has settled.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Playlist before = activity.playlist;
		Host.settle();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// The playlist is a new object that isSameAs the old one: same content in a different
		// instance.
		assertTrue(activity.playlist != before && activity.playlist.isSameAs(before));
		assertEquals(titles.length, activity.getListAdapter().getCount());
		assertTrue(saved.exists());
	}

	/** Runs one request through the manager, as its worker thread would, and returns its broadcast. */
	private static Intent handle(Podcast8185_PlaylistManager manager, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The count is taken before the call, so a call that sends nothing returns null instead of
		// an older broadcast.
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.size() > before ? sent.get(sent.size() - 1) : null;
	}

	private static Podcast8185_PlaylistManager manager() {
		// create() runs the service's onCreate without starting it; requests go straight to
		// onHandleIntent.
		return Robolectric.buildService(Podcast8185_PlaylistManager.class).create().get();
	}

	private static Intent request(String action, Playlist playlist) {
		Intent intent = new Intent(ACTION + action);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// With a null playlist the extra is left out entirely, as in a SAVE sent without a
		// playlist.
		if (playlist != null) intent.putExtra(EXTRA + "PLAYLIST", playlist);
		return intent;
	}

	/**
	 * Three items with id as the path and "T" as the title; the first two are AUDIO and the third
	 * is LIVE_STREAM.
	 */
	private static Playlist expanded(String id) {
		return new PlaylistBuilder(id, id.split("/")).setTitle("T")
				.expand(new String[] { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3" },
						new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" },
						new String[] { "AUDIO", "AUDIO", "LIVE_STREAM" })
				.build();
	}

	private static String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadGivesSavedPlaylistUpToADayOldAndRefusesOlderMissingAndUnreadableFiles() throws Exception {
		Podcast8185_PlaylistManager manager = manager();
		Playlist playlist = expanded("P/one");
		// The current index is saved and restored along with the playlist.
		playlist.setCurrentIndex(2);
		assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(manager, request("SAVE", playlist)).getAction());

		Intent loaded = handle(manager, request("LOAD", null));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		Playlist back = loaded.getParcelableExtra(EXTRA + "PLAYLIST");
		assertTrue(back.isSameAs(playlist));
		assertEquals(2, back.getCurrentIndex());
		assertTrue(back.getItem(2).isLiveStream());
		assertEquals(PlaylistStatus.FRESH, Podcast8185_PlaylistManager.loadStatus(manager));

		File file = manager.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 25 * 3600 * 1000 = 90,000,000 ms, more than a day's 86,400,000, so the load reports
		// STALE.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		Intent stale = handle(manager, request("LOAD", null));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", status(stale));

		// For cut-off JSON the load reports LOADING, not STALE, even though timestamp 1 is far
		// older than a day.
		Files.write(file.toPath(), "{\"timestamp\": 1, \"playlist\": [".getBytes(StandardCharsets.UTF_8));
		Intent unreadable = handle(manager, request("LOAD", null));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", unreadable.getAction());
		assertEquals("LOADING", status(unreadable));

		file.delete();
		// With no file the status is NOT_FOUND.
		assertEquals("NOT_FOUND", status(handle(manager, request("LOAD", null))));
	}

	@Test
	public void cancelStopsLoadAndExpansion() throws Exception {
		Podcast8185_PlaylistManager manager = manager();
		// A saved file exists, so the LOAD after the cancel would otherwise have found something.
		handle(manager, request("SAVE", expanded("P/one")));
		Intent expand = request("EXPAND", expanded("P/one"));
		// EXPAND reads the tracks from the four resource arrays passed by id.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast8185_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast8185_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast8185_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast8185_track_types);
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", handle(manager, expand).getAction());

		// After this cancel, both later requests come back as ERROR broadcasts with a CANCELLED_
		// status, including the same expand that succeeded just before.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		Intent load = handle(manager, request("LOAD", null));
		assertEquals(BROADCAST + "ERROR", load.getAction());
		assertEquals("CANCELLED_LOADING", status(load));
		assertEquals("CANCELLED_EXPANDING", status(handle(manager, expand)));

		PlaylistBuilder builder = new PlaylistBuilder("P/one", new String[] { "P", "one" });
		// A builder cancelled before expand adds nothing: build() has size 0 and the builder stays
		// cancelled.
		builder.cancel();
		assertEquals(0, builder.expand(new String[] { "x" }, new String[] { "X" }, new String[] { "" },
				new String[] { "AUDIO" }).build().size());
		assertTrue(builder.isCancelled());
	}

	@Test
	public void saveWithoutPlaylistOrWithUnwritableFileReportsErrorSaving() throws Exception {
		// A SAVE with no playlist and a SAVE onto a path taken by a directory both report
		// ERROR_SAVING.
		Podcast8185_PlaylistManager manager = manager();
		Intent none = handle(manager, request("SAVE", null));
		assertEquals(BROADCAST + "ERROR", none.getAction());
		assertEquals("ERROR_SAVING", status(none));

		File file = manager.getFileStreamPath(FILE);
		// A directory at the file's path makes opening it for writing fail; it is still a
		// directory afterwards, so the save replaced nothing.
		assertTrue(file.mkdirs());
		Intent unwritable = handle(manager, request("SAVE", expanded("P/one")));
		assertEquals("ERROR_SAVING", status(unwritable));
		assertTrue(file.isDirectory());
	}

	@Test
	public void currentIndexAndNextPreviousFollowRepeatMode() {
		Playlist playlist = expanded("P/one");
		assertEquals(0, playlist.getCurrentIndex());
		// Index 3 is past the three items, so the playlist keeps -1 and has no current item.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		// From -1, a manual Next goes to item 0.
		assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
		assertSame(playlist.getItem(0), playlist.getCurrentItem());

		playlist.setCurrentIndex(2);
		// At the last item with repeat OFF, an automatic Next returns false and stays on 2; under
		// ALL_TRACKS it wraps to 0.
		assertFalse(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// Under ALL_TRACKS the index before 0 is 2, the last item.
		assertEquals(2, playlist.getPreviousIndex());

		playlist.setRepeatMode(RepeatMode.OFF);
		// From 0 with repeat OFF there is nothing before, so moveToPrevious returns false.
		assertFalse(playlist.moveToPrevious());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under ONE_TRACK an automatic advance stays on 0, while a manual one goes to 1.
		assertEquals(0, playlist.getNextIndex(AdvanceMode.AUTOMATIC));
		assertEquals(1, playlist.getNextIndex(AdvanceMode.MANUAL));
	}

	@Test
	public void sameSourceMeansSamePathWhateverTheItems() {
		Playlist playlist = expanded("P/one");
		// Built from the app context with only its path set, this playlist has the same path as
		// the expanded one but is not the same as it.
		Playlist other = new PlaylistBuilder(RuntimeEnvironment.getApplication()).setPath("P/one").build();
		// hasSameSource compares paths only, while isSameAs also needs matching content; a null
		// argument gives false.
		assertTrue(playlist.hasSameSource(other));
		assertFalse(playlist.isSameAs(other));
		assertFalse(playlist.hasSameSource(expanded("P/two")));
		assertFalse(playlist.hasSameSource(null));
		// The folder is the part of the path before the '/'.
		assertEquals("P", other.getFolder());
	}

	@Test
	public void playlistSurvivesParcel() {
		Playlist playlist = expanded("P/one");
		playlist.setCurrentIndex(1);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setPlaybackState(PlaybackState.Paused);
		// The parcel's read position has to be reset to 0 after writing before the playlist can be
		// read back.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(playlist, 0);
		parcel.setDataPosition(0);
		Playlist back = parcel.readParcelable(Playlist.class.getClassLoader());
		parcel.recycle();
		assertTrue(back != playlist && back.isSameAs(playlist));
		assertEquals("T", back.getTitle());
		assertEquals(1, back.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, back.getRepeatMode());
		assertEquals(PlaybackState.Paused, back.getPlaybackState());
		assertEquals("c", back.getItem(2).getDescription());
		// The live-stream item is still not downloadable after the round trip.
		assertFalse(back.getItem(2).isDownloadable());
	}

	@Test
	public void dateParserReadsRssIsoAndYearAndRefusesOtherText() {
		// 06:00 at +02:00 is 04:00 GMT, so the RSS and ISO strings must give the same
		// milliseconds; a bare year parses too, and free text gives null.
		assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		assertEquals(1055217600000L, DateParser.parse("2003-06-10T06:00:00+02:00").getTime());
		assertEquals(1041379200000L, DateParser.parse("2003").getTime());
		assertNull(DateParser.parse("last Tuesday"));
	}
}
