/*
 * Checks screens reached from the episode list: the web screen, the preferences screen, and the
 * theme picker with its effect on action bar colours and Up navigation. Menus are driven through
 * pick(), which has the screen fill a fresh menu through its ActionBarSherlock listeners and then
 * selects an item. The bar colour is read by reflection from the background of the action bar's
 * container and compared with the colour string at the same index in the theme_colors resource. A
 * local HTTP server, created only by the download test, is stopped after each test if it exists.
 */
package com.GaltaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {
	private HttpServer server;

	@After
	public void tearDown() {
		// Only the web download test creates a server; in the other tests it stays null.
		if (server != null) server.stop(0);
	}

	/** Opens the screen's options menu and picks the item, as a tap on it does. */
	private static void pick(Activity screen, int itemId) {
		// The menu is filled through onCreatePanelMenu, so it holds the screen's own items before
		// one is selected.
		MenuBuilder menu = new MenuBuilder(screen);
		((ActionBarSherlock.OnCreatePanelMenuListener) screen).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((ActionBarSherlock.OnMenuItemSelectedListener) screen).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		Host.settle();
	}

	private static int barColor(Activity screen) {
		// Reads the private fields mContainerView and mBackground by name; the cast fails unless
		// the background is a ColorDrawable.
		Object container = ReflectionHelpers.getField(screen.getActionBar(), "mContainerView");
		return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}

	private static int themeColor(int theme) {
		// The entry at index theme in theme_colors, parsed by Color.parseColor.
		return Color.parseColor(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.theme_colors)[theme]);
	}

	private static Facebook37864 openWebFromList() throws Exception {
		Podcast8185 list = Host.start(Podcast8185.class).get();
		pick(list, R.id.menu_web);
		return (Facebook37864) Host.openStarted(list);
	}

	// The web screen, from the list's menu: page, refresh, JS alert, download link.
	@Test
	public void webScreenLoadsRefreshesAlertsAndDownloads() throws Exception {
		byte[] body = "a document".getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, and it returns the ten-byte body with its exact length.
		server.createContext("/files/notes.txt", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		Facebook37864 web = openWebFromList();
		WebView webView = web.webView;
		// On opening, the web view loads the URL held in the screen's content string.
		assertEquals(web.getString(R.string.Facebook37864_webview_content), shadowOf(webView).getLastLoadedUrl());

		pick(web, R.id.refresh);
		// Refresh reloads the current page once instead of loading a URL.
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// The result's callback does nothing; only the dialog the chrome client shows is checked.
		JsResult result = new JsResult(r -> { });
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "https://www.example.com/", "Saved!", result);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Saved!", shadowOf(alert).getMessage().toString());
		// The alert is titled with the app name and carries the page's message.
		assertEquals(web.getString(R.string.app_name), shadowOf(alert).getTitle().toString());

		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/notes.txt";
		// The listener gets the local server's URL with its MIME type and length; the file is
		// saved in the public Downloads folder under the URL's last path segment, notes.txt.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "text/plain", body.length);
		Host.settle();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("a document", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}

	// The preferences screen shows the chosen play mode, and a change reaches the episode screen.
	@Test
	public void preferencesShowChosenPlayModeAndEpisodeScreenUsesIt() throws Exception {
		// External storage is marked as mounted before the preferences and episode screens start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PodcastPreferences prefs = Host.start(PodcastPreferences.class).get();
		@SuppressWarnings("deprecation")
		ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		// With no stored choice, the mode summary reads Stream.
		assertEquals("Stream", mode.getSummary().toString());

		// Setting the value by enum name changes the summary to that mode's label.
		mode.setValue(PlayMode.DOWNLOAD_FIRST.name());
		assertEquals("Download, then play", mode.getSummary().toString());

		Podcast8185 list = Host.start(Podcast8185.class).get();
		ListView rows = list.getListView();
		// getView builds a row for position 0 to click, so the tap does not depend on the list
		// having been laid out.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Activity episode = Host.openStarted(list);
		episode.findViewById(R.id.play).performClick();
		// Download first: the episode is handed to FileDownloader (left unrun: its host is not this machine).
		Intent started;
		Intent download = null;
		// Drains every service start the tap caused: none may be a PLAY, and the FileDownloader
		// start is kept.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			assertTrue(started.getAction() == null || !started.getAction().endsWith(".PLAY"));
			if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) download = started;
		}
		// The download is for the first track's URI from the resources.
		assertEquals(list.getResources().getStringArray(R.array.Podcast8185_track_files)[0],
				download.getStringExtra("com.GaltaRen.extra.FROM_URI"));
	}

	// The theme picker from the list's menu recolours the bar; list -> web keeps it; Up goes back.
	@Test
	public void themePickerRecoloursTheBarsAndUpGoesBack() throws Exception {
		// The controller is kept so the list can be taken from pause back to resume after the
		// theme change.
		ActivityController<Podcast8185> listScreen = Host.start(Podcast8185.class);
		Podcast8185 list = listScreen.get();
		// With no stored choice, the bar uses the first theme.
		assertEquals(themeColor(0), barColor(list));

		pick(list, R.id.menu_theme);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 in the picker is theme 2, and the bar changes at once, without a restart.
		shadowOf(picker).clickOnItem(2);
		assertEquals(themeColor(2), barColor(list));
		// Theme 2 is still in use after a full stop and restart.
		listScreen.pause().stop().restart().start().resume();
		Host.settle();
		assertEquals(themeColor(2), barColor(list));

		pick(list, R.id.menu_web);
		Facebook37864 web = (Facebook37864) Host.openStarted(list);
		// The web screen opened from the list uses the same stored theme.
		assertEquals(themeColor(2), barColor(web));

		pick(web, R.id.menu_episode_list);
		Intent back = shadowOf(web).getNextStartedActivity();
		assertEquals(Podcast8185.class.getName(), back.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings back the list already running and clears the screens
		// above it.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Podcast8185_Episode episode = Host.start(Podcast8185_Episode.class).get();
		assertEquals(themeColor(2), barColor(episode));
		// Home in the episode screen finishes it.
		episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(episode.isFinishing());
	}

	// Links to a listed host open outside the web screen; any other link loads inside it.
	@Test
	public void listedHostsOpenOutsideOthersLoadInside() throws Exception {
		Facebook37864 web = openWebFromList();
		WebView webView = web.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A URL on a listed host goes out in a VIEW intent for that host instead of loading in the
		// web view.
		client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps");
		Intent opened = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("play.google.com", opened.getData().getHost());

		// Any other URL returns true and is loaded by the screen into the same web view, starting
		// no activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/page"));
		assertEquals("https://www.example.org/page", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(web).getNextStartedActivity());
	}

	// The app's error page replaces only a failed first load, not a page already shown.
	@Test
	public void errorPageOnlyForAFailedFirstLoad() throws Exception {
		Facebook37864 web = openWebFromList();
		WebView webView = web.webView;
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A failed first load shows the loading_error text together with the error description as
		// loaded data.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://www.example.com/");
		String page = shadowOf(webView).getLastLoadData().data;
		assertTrue(page.contains(web.getString(R.string.loading_error)));
		assertTrue(page.contains("net::ERR_NAME_NOT_RESOLVED"));

		// Once a page has finished loading, a later error leaves the shown page alone: the last
		// loaded data still lacks ERR_TIMED_OUT.
		client.onPageFinished(webView, "https://www.example.com/other");
		client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://www.example.com/other");
		assertTrue(!shadowOf(webView).getLastLoadData().data.contains("ERR_TIMED_OUT"));
	}

	// The theme is the stored choice (the first when none is), and the picker marks it.
	@Test
	public void themeLookupFollowsTheStoredChoice() throws Exception {
		Activity list = Host.start(Podcast8185.class).get();
		// With no stored THEME_STYLE, the lookup gives 0.
		assertEquals(0, ActionBarHelper.getThemeStyle(list));

		// commit() writes synchronously, so the lookup just after sees 3.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putInt("THEME_STYLE", 3).commit();
		assertEquals(3, ActionBarHelper.getThemeStyle(list));
		AlertDialog picker = (AlertDialog) DialogFactory.createThemePicker(list);
		picker.show();
		ListView choices = picker.getListView();
		// The picker's checked row is the stored theme index.
		assertEquals(3, choices.getCheckedItemPosition());
	}
}
