/*
 * Checks the audio service as it is driven from the episode list screen. Before each test, every
 * track URI from the app's resources is registered with a length of 10000 ms, the list screen is
 * started, and its service is fetched through Host.service. Tests press the screen's buttons
 * through its click handler, set repeat modes through a one-item menu, and move simulated time
 * with waitMs. Results are read from the broadcasts the service has sent, which sent() and last()
 * filter by action, as well as from the service's own getters.
 */
package com.GaltaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Length in milliseconds of every track; waiting this long lets a playing track run to its
	 * end.
	 */
	static final int LENGTH = 10000;

	Application app;
	Podcast8185 list;
	AudioService service;
	String[] uris;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		// The URIs come from the resource array that holds the list's track files, so uris[i] is
		// the track at index i.
		uris = app.getResources().getStringArray(R.array.Podcast8185_track_files);
		for (String uri : uris) {
			Host.addMedia(uri, LENGTH);
		}
		list = Host.start(Podcast8185.class).get();
		service = Host.service(AudioService.class);
	}

	/**
	 * Passes the button to the screen's onClick instead of performClick, then settles.
	 */
	void press(int id) {
		list.onClick(list.findViewById(id));
		Host.settle();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs everything that falls due in that time,
	 * then settles.
	 */
	void waitMs(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.settle();
	}

	/**
	 * The menu holds only this item, so onOptionsItemSelected sees only its id; the label "repeat"
	 * plays no part.
	 */
	void repeat(int menuId) {
		MenuBuilder menu = new MenuBuilder(list);
		menu.add(0, menuId, 0, "repeat");
		list.onOptionsItemSelected(menu.findItem(menuId));
	}

	/** The broadcasts sent with this action, oldest first. */
	List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<Intent>();
		// getBroadcastIntents holds every broadcast the app has sent in this test, so comparing a
		// count before and after an action shows whether the action broadcast anything.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	Intent last(String action) {
		List<Intent> intents = sent(action);
		// Returns null when nothing with this action has been sent.
		return intents.isEmpty() ? null : intents.get(intents.size() - 1);
	}

	/** Positions are compared to within the few milliseconds the host's clock moves while it settles. */
	static void assertNear(int expected, int actual) {
		// Accepts values from expected up to expected + 99: for 2500, 2599 passes while 2499 and
		// 2600 fail.
		assertTrue(expected + " ~ " + actual, (actual >= expected) && (actual < expected + 100));
	}

	String lastState() {
		// Throws NullPointerException if no state broadcast has been sent yet.
		return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
	}

	@Test
	public void listPlayerPlaysThePlaylist() throws IOException {
		assertNotNull(list.audioService);
		// the third episode is in the cache: only its file is known to the player
		String cached = list.audioCache.generateFilePath(uris[2]);
		// The parent folder may not exist yet, so it is created before the 16 bytes are written.
		new File(cached).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[16]);
		}
		list.audioCache.setFilePath(uris[2], cached);
		list.audioCache.setCached(uris[2], true);
		// Opening the third URI as a stream throws, so that track can play only if the service
		// uses the cached path.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uris[2]), new IOException("not for streaming"));
		Host.addMedia(cached, LENGTH);
		// the second fails
		ShadowMediaPlayer.addException(DataSource.toDataSource(uris[1]), new IOException("host unreachable"));

		press(R.id.play);
		Intent state = last(AudioService.BROADCAST_STATE_CHANGED);
		assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(2, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals(uris[0], ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).getUri());
		assertEquals(PlaybackState.Playing, list.playlist.getPlaybackState());
		// The first track has no cached file, so it streams.
		assertTrue(service.isStreaming());

		waitMs(2500);
		Intent position = last(AudioService.BROADCAST_POSITION_CHANGED);
		assertEquals(uris[0], position.getStringExtra(AudioService.EXTRA_FILE));
		// After 2500 ms of playing, the latest position broadcast reports about 2000, while the
		// position read directly after the pause below is about 2500.
		assertNear(2000, position.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		press(R.id.pause);
		assertEquals("Paused", lastState());
		// The broadcast count and the position are taken at the pause, so the three-second wait
		// can show that both stay still.
		int positions = sent(AudioService.BROADCAST_POSITION_CHANGED).size();
		int pausedAt = service.getPosition();
		waitMs(3000);
		assertEquals(positions, sent(AudioService.BROADCAST_POSITION_CHANGED).size());
		assertNear(2500, pausedAt);
		assertEquals(pausedAt, service.getPosition());

		press(R.id.play);
		assertEquals("Playing", lastState());
		press(R.id.stop);
		assertEquals("Stopped", lastState());

		// Next works while stopped: two presses move from track 0 to 1 and then to 2, and each
		// sends its own track broadcast.
		press(R.id.next);
		press(R.id.next);
		List<Intent> tracks = sent(AudioService.BROADCAST_TRACK_CHANGED);
		assertEquals(1, tracks.get(tracks.size() - 2).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(2, tracks.get(tracks.size() - 1).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(2, list.playlist.getCurrentIndex());

		press(R.id.play);
		assertEquals("Playing", lastState());
		// The stream for track 2 throws, so playing it must have used the cached file.
		assertTrue(service.isPlayingLocalFile());

		// Prev goes back to track 1, whose URI was set to throw; the error text replaces the track
		// title on screen and the player ends Stopped.
		press(R.id.prev);
		assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		String error = last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
		assertTrue(error, error.contains("host unreachable"));
		assertEquals(error, ((TextView) list.findViewById(R.id.track_title)).getText().toString());
		assertEquals("Stopped", lastState());
	}

	@Test
	public void pauseWhenStoppedChangesNothing() {
		// Pausing while Stopped sends no state broadcast and leaves the player unprepared.
		int states = sent(AudioService.BROADCAST_STATE_CHANGED).size();
		press(R.id.pause);
		assertEquals(states, sent(AudioService.BROADCAST_STATE_CHANGED).size());
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertFalse(service.isPrepared());
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsTheLastTrack() {
		// Playback starts on track 2, which the test's comments treat as the last track.
		list.playlist.setCurrentIndex(2);
		press(R.id.play);

		// the user's Next at the end: only "repeat all" goes on, to the first track
		int tracks = sent(AudioService.BROADCAST_TRACK_CHANGED).size();
		// Both Nexts are manual, with repeat one and then repeat off, and neither moves past the
		// last track.
		repeat(R.id.repeat_mode_single);
		press(R.id.next);
		repeat(R.id.repeat_mode_off);
		press(R.id.next);
		assertEquals(tracks, sent(AudioService.BROADCAST_TRACK_CHANGED).size());
		assertEquals(2, service.getTrackIndex());

		// the track ending: "repeat one" plays it again
		repeat(R.id.repeat_mode_single);
		// One full track length of looper time lets the track end.
		waitMs(LENGTH);
		assertEquals(2, service.getTrackIndex());
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// Playing the same track again sends no track-changed broadcast.
		assertEquals(tracks, sent(AudioService.BROADCAST_TRACK_CHANGED).size());

		// "repeat all" goes on to the first
		repeat(R.id.repeat_mode_all);
		waitMs(LENGTH);
		assertEquals(0, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		// Prev from track 0 under repeat all wraps around to track 2.
		press(R.id.prev);
		assertEquals(2, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

		// "repeat off": the player stops after the last track, which stays current
		repeat(R.id.repeat_mode_off);
		// Track 2 is playing again after Prev; with repeat off, its end stops the player.
		waitMs(LENGTH);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Stopped", lastState());
		assertEquals(2, list.playlist.getCurrentIndex());
	}

	@Test
	public void theRepeatButtonCyclesTheRepeatMode() {
		// The mode starts at OFF, and each tap on the repeat box moves it one step through this
		// order, ending back at OFF, with that mode's toast.
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < modes.length; i++) {
			list.findViewById(R.id.indicator_repeat_box).performClick();
			assertEquals(modes[i], list.playlist.getRepeatMode());
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// After ALL_TRACKS is set from the menu, one tap goes to OFF, so the cycle steps from the
		// current mode and not from the number of taps.
		repeat(R.id.repeat_mode_all);
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());
	}

	@Test
	public void seekMovesThePlayerAndPlayStartsAtTheSavedPosition() {
		press(R.id.play);
		// A seek to 6000 followed by one second of playing gives about 7000, both from the service
		// and from its latest position broadcast.
		service.seekTo(6000);
		waitMs(1000);
		assertNear(7000, service.getPosition());
		assertNear(7000, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

		// a track played from the list starts where the cache saved its position
		press(R.id.stop);
		// Track 1's saved progress of 4000 ms is where playTrack starts it.
		list.audioCache.setProgress(uris[1], 4000);
		list.playTrack(1);
		Host.settle();
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertNear(4000, service.getPosition());

		// before the track is prepared, a seek is where it starts
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[0]), new ShadowMediaPlayer.MediaInfo(LENGTH, 500));
		press(R.id.prev);
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		// A seek made while Preparing is kept; once preparation ends within the 500 ms wait,
		// playback starts near 3000.
		service.seekTo(3000);
		waitMs(500);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertNear(3000, service.getPosition());
	}
}
