/*
 * Robolectric tests that drive AudioCacheService with started intents against a local HTTP server.
 * They check the broadcasts it and FileDownloader send, the files left on disk and the cache state
 * that survives a restart. A receiver registered in setUp records each broadcast of the listed
 * actions into heard, and the helpers filter that list by action, extra or URI. The /slow.mp3
 * handler sends one buffer and then waits on slowRelease, so a download can be caught part-way.
 * tearDown releases it before the server stops.
 */
package com.GaltaRen;

import static com.GaltaRen.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String CACHE_FILE = "Podcast8185_cache.dat";
	private static final String PROGRESS = "com.GaltaRen.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_CANCELLED = "com.GaltaRen.FileDownloader.broadcast.CANCELLED";

	/**
	 * setUp fills the 20000 bytes with i cast to a byte, so a wrong offset or a cut-off copy shows
	 * up in the byte comparison.
	 */
	private final byte[] audio = new byte[20000];
	/**
	 * Both latches have a count of one. slowStarted opens after /slow.mp3 has sent its first 8192
	 * bytes, and slowRelease lets it send the other 11808.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Every recorded broadcast, in arrival order. Tests clear it to look only at what happens
	 * after that point.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets other requests be answered while the /slow.mp3 handler is blocked.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/ep.mp3", ex -> answer(ex, 200, "audio/mpeg", audio));
		server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/gone.mp3", ex -> answer(ex, 404, "text/plain", "gone".getBytes()));
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, audio.length);
			OutputStream out = ex.getResponseBody();
			out.write(audio, 0, 8192);
			out.flush();
			slowStarted.countDown();
			try {
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(audio, 8192, audio.length - 8192);
				out.close();
			} catch (InterruptedException | IOException e) {
				// the client has gone
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_DOWNLOADED, BROADCAST_DOWNLOADING, BROADCAST_ALREADY_IN_CACHE,
				BROADCAST_DELETED, BROADCAST_STATUS_CHANGE, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR,
				BROADCAST_CANCELLED, PROGRESS, DOWNLOADER_CANCELLED}) {
			filter.addAction(action);
		}
		// An intent filter accepts an intent only if the filter has every category the intent
		// lists, so broadcasts carrying the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
	}

	@Test
	public void downloadTakesAnEpisodeIntoTheCacheWhichOutlivesTheService() throws Exception {
		AudioCacheService cache = loaded();
		assertEquals(List.of(CACHE_FILE), values(BROADCAST_LOADED, EXTRA_FILENAME));
		String uri = base + "/ep.mp3";
		// A playback position set before the download. The restart below checks that it comes back
		// as 61000.
		cache.setProgress(uri, 61000);
		send(ACTION_DOWNLOAD, uri);
		Host.settle();

		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
		List<Intent> progress = heard(PROGRESS);
		assertFalse(progress.isEmpty());
		Intent last = progress.get(progress.size() - 1);
		// The last PROGRESS must report 20000 bytes done of 20000.
		assertEquals(audio.length, last.getLongExtra("com.GaltaRen.extra.PROGRESS_BYTES", 0));
		assertEquals(audio.length, last.getLongExtra("com.GaltaRen.extra.TOTAL_BYTES", 0));
		String path = cache.getFilePath(uri);
		assertEquals(List.of(path), values(BROADCAST_DOWNLOADED, EXTRA_PATH));
		assertEquals(new File(cache.getCachePath()), new File(path).getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isInCache(uri));

		// The entry, its path, its DOWNLOADED status and its progress must all come back after a
		// save and a fresh load.
		AudioCacheService again = restarted(cache);
		assertTrue(again.isInCache(uri));
		assertEquals(path, again.getFilePath(uri));
		assertEquals(CacheState.DOWNLOADED, again.getStatus(uri));
		assertEquals(61000, again.getProgress(uri));
	}

	@Test
	public void aRestartForgetsWhatRanWhenTheCacheWasSaved() throws Exception {
		AudioCacheService cache = loaded();
		String paused = base + "/ep.mp3";
		send(ACTION_DOWNLOAD, paused);
		Host.settle();
		// Statuses set just before the save: PAUSED on a finished file, DOWNLOADING on one that
		// never ran, and ERROR on a failed one.
		cache.setStatus(paused, CacheState.PAUSED);
		String cutOff = base + "/slow.mp3";
		cache.setStatus(cutOff, CacheState.DOWNLOADING);
		String failed = base + "/gone.mp3";
		cache.setStatus(failed, CacheState.ERROR);

		AudioCacheService again = restarted(cache);
		assertEquals(CacheState.DOWNLOADED, again.getStatus(paused));
		assertTrue(again.isInCache(paused));
		assertEquals(CacheState.NONE, again.getStatus(cutOff));
		assertEquals(CacheState.ERROR, again.getStatus(failed));
	}

	@Test
	public void aCachedEpisodeIsNotFetchedAgainAndBadAnswersEndInError() throws Exception {
		AudioCacheService cache = loaded();
		String uri = base + "/ep.mp3";
		send(ACTION_DOWNLOAD, uri);
		Host.settle();
		// Cleared so the asserts see only what the second request caused.
		heard.clear();
		send(ACTION_DOWNLOAD, uri);
		Host.settle();
		assertEquals(List.of(uri), values(BROADCAST_ALREADY_IN_CACHE, EXTRA_URI));
		assertEquals(CacheState.READY, cache.getStatus(uri));
		assertTrue(heard(BROADCAST_DOWNLOADING).isEmpty());

		// Each bad answer must end in ERROR, with neither a cache entry nor a file at the path the
		// cache would use.
		for (String bad : new String[] {base + "/page.mp3", base + "/gone.mp3"}) {
			send(ACTION_DOWNLOAD, bad);
			Host.settle();
			assertEquals(bad, CacheState.ERROR, cache.getStatus(bad));
			assertFalse(bad, cache.isInCache(bad));
			assertFalse(bad, new File(cache.getFilePath(bad)).exists());
		}
		assertEquals(List.of(base + "/page.mp3", base + "/gone.mp3"), values(BROADCAST_ERROR, EXTRA_FILE));
		List<String> messages = values(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE);
		// The text/html answer fails on its content type, and the 404's message must contain the
		// code.
		assertEquals("Unacceptable content-type.", messages.get(0));
		assertTrue(messages.get(1), messages.get(1).contains("404"));
	}

	@Test
	public void cancelEndsARunningDownloadWithoutAFile() throws Exception {
		AudioCacheService cache = loaded();
		String uri = base + "/slow.mp3";
		send(ACTION_DOWNLOAD, uri);
		runStarted();
		runStarted();
		// Waits for the first 8192 bytes to leave the server and for a PROGRESS broadcast, so the
		// cancel lands mid-transfer while the status is DOWNLOADING.
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
		waitFor(() -> !heard(PROGRESS).isEmpty());
		assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));

		FileDownloader downloader = Host.service(FileDownloader.class);
		// The IntentService's private looper gives its worker thread, so the test can check later
		// that the thread ends.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		Thread worker = ((Looper) looper.get(downloader)).getThread();
		cache.cancelDownload(uri);
		runStarted();
		// the service stopped itself: the system ended it, and its queue with it
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		assertTrue(Host.service(FileDownloader.class) != downloader);
		// Freeing the server lets the blocked read return, so the worker can finish within the
		// 5-second join.
		slowRelease.countDown();
		worker.join(5000);
		assertFalse(worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), states(uri));
		assertEquals(2, heard(DOWNLOADER_CANCELLED).size());
		assertFalse(cache.isInCache(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTellsTheScreens() throws Exception {
		AudioCacheService cache = loaded();
		String uri = base + "/ep.mp3";
		send(ACTION_DOWNLOAD, uri);
		Host.settle();
		String path = cache.getFilePath(uri);
		send(ACTION_DELETE, uri);
		Host.settle();
		// The DELETED broadcast is polled for after the settle.
		waitFor(() -> !heard(BROADCAST_DELETED).isEmpty());

		assertEquals(List.of(path), values(BROADCAST_DELETED, EXTRA_PATH));
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(uri));
		// Delete removes the file and the in-cache flag but keeps the entry, with status READY.
		assertEquals(CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void requestsThatCannotRunChangeNothing() throws Exception {
		AudioCacheService cache = loaded();
		String cached = base + "/ep.mp3";
		send(ACTION_DOWNLOAD, cached);
		Host.settle();
		heard.clear();

		// An empty URI, and a delete of a URI the cache never had, must create no entry.
		send(ACTION_DOWNLOAD, "");
		send(ACTION_DELETE, base + "/never.mp3");
		Host.settle();
		assertFalse(cache.hasItem(""));
		assertFalse(cache.hasItem(base + "/never.mp3"));

		// With no active network, a new download and a delete of the cached file both do nothing:
		// no entry is made, the file stays and no broadcast is sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String other = base + "/other.mp3";
		send(ACTION_DOWNLOAD, other);
		send(ACTION_DELETE, cached);
		Host.settle();
		assertFalse(cache.hasItem(other));
		assertTrue(new File(cache.getFilePath(cached)).exists());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void aCacheSwitchSavesFirstAndABrokenFileLeavesTheCacheInUse() throws Exception {
		AudioCacheService cache = loaded();
		String uri = base + "/ep.mp3";
		send(ACTION_DOWNLOAD, uri);
		Host.settle();
		try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
			out.write(new byte[] {0, 0, 0, 5, 'x'});
		}
		heard.clear();

		// The switch first saves the current cache under its own name. The failed load then sends
		// ERROR, and the old file name, the cleared loading flag and the cached entry remain.
		cache.requestCache("broken.dat");
		Host.settle();
		assertEquals(List.of(CACHE_FILE), values(BROADCAST_SAVED, EXTRA_FILENAME));
		assertEquals(List.of(BROADCAST_SAVED, BROADCAST_ERROR), actions());
		assertEquals(CACHE_FILE, cache.cacheFileName);
		assertFalse(cache.isLoading);
		assertTrue(cache.isInCache(uri));
	}

	// the service as a screen's connection gets it: its cache loaded from the screens' file
	private AudioCacheService loaded() {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		cache.requestCache(CACHE_FILE);
		Host.settle();
		return cache;
	}

	// the cache after a restart: the ending service saves it, a new one loads it
	private static AudioCacheService restarted(AudioCacheService cache) {
		// onDestroy is called directly so the old service saves before the new one reads the file.
		cache.onDestroy();
		Host.settle();
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.requestCache(CACHE_FILE);
		Host.settle();
		return again;
	}

	private void send(String action, String uri) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA_URI, uri));
	}

	// hands the next started intent to its service, as the system does
	private void runStarted() {
		// Idling the main looper first delivers anything posted there before the next started
		// intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		Host.run(shadowOf(app).getNextStartedService());
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 500 rounds, about 5 seconds, idling the main looper each
		// round so broadcasts get delivered. The final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private List<Intent> heard(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : heard) if (action.equals(intent.getAction())) found.add(intent);
		return found;
	}

	private List<String> values(String action, String extra) {
		List<String> found = new ArrayList<>();
		for (Intent intent : heard(action)) found.add(intent.getStringExtra(extra));
		return found;
	}

	private List<String> actions() {
		List<String> found = new ArrayList<>();
		for (Intent intent : heard) found.add(intent.getAction());
		return found;
	}

	/**
	 * The statuses from STATUS_CHANGE broadcasts whose EXTRA_FILE names this URI, in arrival
	 * order.
	 */
	private List<String> states(String uri) {
		List<String> found = new ArrayList<>();
		for (Intent intent : heard(BROADCAST_STATUS_CHANGE)) {
			if (uri.equals(intent.getStringExtra(EXTRA_FILE))) found.add(intent.getStringExtra(EXTRA_STATUS));
		}
		return found;
	}
}
