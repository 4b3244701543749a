/*
 * Shows the podcast's episodes as a list and lets the user play, pause, stop, rewind, download,
 * delete and share episodes, or set one as a ringtone, from player buttons, a per-row context menu
 * and the action bar menu. In onStart the activity binds to AudioService for playback and
 * AudioCacheService for downloads and registers four broadcast receivers; onStop undoes both, and
 * the receivers and service classes call back into the package-visible fields and methods. The
 * playlist is either built on the spot with PlaylistBuilder or, when it is expandable, loaded or
 * expanded by the Podcast8185_PlaylistManager service, whose broadcasts deliver the result while a
 * spinner runs on the refresh item. updateListAdapter binds whichever playlist is current to a
 * PlaylistAdapter. Most playback controls are intents sent to the bound service using action
 * strings the service itself supplies, so they depend on audioService having been set by the
 * connection.
 */
package com.GaltaRen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

import static com.GaltaRen.Podcast8185_Episode.CONTEXT_CANCEL_DOWNLOAD;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_DELETE;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_DOWNLOAD;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_DOWNLOAD_AND_PLAY;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_PAUSE;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_PLAY;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_REWIND;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_STOP;
import static com.GaltaRen.Podcast8185_Episode.CONTEXT_STREAM;

/**
 * Implements View.OnClickListener so the play, pause, stop, previous and next buttons and the
 * shuffle and repeat indicators can be routed to onClick. Most fields below come in pairs that the
 * lifecycle callbacks set and clear together: a bound-service handle with its bound and binding
 * flags, and a receiver that is registered in onStart and unregistered in onStop.
 */
public class Podcast8185 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * True if the download feature is enabled, false if the app should only
	 * allow streaming.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Dialog id of the track info dialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Dialog id of the progress dialog shown while track info is loaded.
	 */
	private static final int DIALOG_DOWNLOADING_TRACK = 3;

	/**
	 * Holds the theme bitmap.
	 */
	private ImageView backgroundImage;

	/**
	 * Holds the current theme, or -1 if not known yet. Pass to calls to
	 * ActionBarHelper methods.
	 */
	int themeStyle = -1;

	// Properties for the audio.
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * The playlist being played.
	 */
	Playlist playlist;

	/**
	 * The playlist data source in use, or null.
	 */
	PlaylistDataSource playlistTask;

    /**
     * Created on first use by setRepeatMode and then reused, so repeated taps on the repeat
     * indicator update the text of one toast instead of queuing a new toast for every tap.
     */
    private Toast toast = null;

	// Variables for displaying progress.
	/**
	 * True to start the progress animation when the action bar's refresh button
	 * is next drawn. Used if the animation must be started before the refresh
	 * button is fetched.
	 */
	private boolean refreshInProgress;

	/**
	 * Determines whether the refresh menu item should exist.
	 */
	private boolean needRefreshAction;

	/**
	 * The refresh action. If null, then either the refresh action is not
	 * needed, or onCreateOptionsMenu has not run yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the playlist can be expanded and saved by the playlist manager.
	 * Checked in onRestart to reload or expand the playlist.
	 */
	private boolean playlistExpandable;

	/**
	 * The index in the playlist of the top row of the list.
	 */
	private int playlistOffset = 0;

	// Track info dialog and task variables
	/**
	 * True while the track info dialog is being shown.
	 */
	boolean showingTrackInfo;

	/**
	 * Track info views.
	 */
	private View trackInfoView;

	/**
	 * The values shown in the track info dialog.
	 */
	String trackInfoTitle;
    /**
     * Each of these strings is written to the instance-state bundle under its own key and read
     * back in onCreate, so the dialog can be refilled after recreation without loading the track
     * again; a null or empty value hides that row in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Unlike the other fields, a non-empty description also causes onPrepareDialog to post the
     * scroll-position restore for the dialog's scroll view.
     */
    String trackInfoDescription;

	/**
	 * The task loading the track info, or null if none is running.
	 */
	TrackInfoTask loadTask;

	/**
	 * The playlist item whose track info is being loaded.
	 */
	AudioItem trackInfoItem;

	/**
	 * If showingTrackInfo and trackInfoView != null, the scrollY of the
	 * scrollview.
	 */
	int trackInfoScrollY;

	/**
	 * True to play the first track once the list adapter has been updated.
	 */
	boolean pendingInitialPlay;

	/**
	 * True if the activity is being recreated for a configuration change.
	 */
	private boolean retainedForConfigChange;

	/**
	 * The status text view.
	 */
	private TextView trackTitleView;

	/**
	 * The current status text.
	 */
	private String statusText;

	// Media player variables
	/**
	 * Listener for audioService events.
	 */
	private Podcast8185_AudioServiceReceiver audioServiceReceiver;

	/**
	 * The bound audio service. If not null, the service is running and bound.
	 */
	AudioService audioService;

	/**
	 * True if audioService is bound.
	 */
	boolean serviceBound = false;
	/**
	 * Set before bindService is called and cleared in onStop together with serviceBound, so
	 * startAudioService does not issue a second bind while an earlier one is still waiting for its
	 * connection callback.
	 */
	private boolean serviceBinding = false;

	// Audio cache variables
	/**
	 * Listener for audio cache service events.
	 */
	private Podcast8185_AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * The bound audio cache service. If not null, the service is running and
	 * bound.
	 */
	AudioCacheService audioCache;

	/**
	 * True if the audio cache is bound.
	 */
	boolean audioCacheBound = false;
	/**
	 * Plays the same role for the cache service as serviceBinding does for the audio service:
	 * onStart checks it so only one bind to AudioCacheService is pending at a time.
	 */
	private boolean audioCacheBinding = false;

	/**
	 * The task loading the audio cache, or null if none is running.
	 */
	CacheLoadTask cacheLoadTask;

	/**
	 * Listener for ringtone set service events.
	 */
	private Podcast8185_SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Listener for playlist manager events.
	 */
	private Podcast8185_PlaylistManagerReceiver playlistReceiver;

	// Context menu variables
	/**
	 * True to allow setting an item as the ringtone from the context menu.
	 */
	private boolean ringtoneMenuEnabled = false;

	/**
	 * True to allow setting an item as the notification sound from the
	 * context menu.
	 */
	private boolean notificationMenuEnabled = false;

	/**
	 * True to allow setting an item as the alarm sound from the context menu.
	 */
	private boolean alarmMenuEnabled = false;

	/**
	 * True to show the share context menu item and allow it to be available if
	 * clicked.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True to use the ShareActionProvider on the share menu item, false to
	 * remove the share menu item.
	 */
	private boolean shareProviderEnabled = false;

	boolean offsetApplied = false;

	// Variables used for updating the UI
	/**
	 * The handler to use to schedule UI updates in the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The time value displayed in the "Time Current" label.
	 */
	TextView timeCurrentView;

	/**
	 * The SeekBar to keep updated.
	 */
	SeekBar seekBar;

	/**
	 * The connection used to bind to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);

	/**
	 * The connection used to bind to the audio cache service.
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(
			this);

	/**
	 * Helps loading and reloading of the list of AudioItems playlist.
	 */
	private ListAdapterHelper listAdapterHelper = new ListAdapterHelper(
			new ListUpdateCallback(this));

    Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * For scrolling back to the place where the user stopped scrolling.
	 */
	private Parcelable listState;

	/**
	 * Static, so one helper instance is shared by every instance of this activity; onCreate uses
	 * it to fetch the "list" icon for the action bar.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * Formats a playback position for display.
	 */
	static String formatTime(final int position) {
		return FormatUtils.formatMillis(position);
	}

	/**
	 * Gets a string describing the given track.
	 *
	 * @param audioItem
	 *            The audio item whose description will be retrieved.
	 *
	 * @return The "listening to" text for the track.
	 */
	private String getItemDescription(final AudioItem audioItem) {
		// Builds "title (album, artist, date) uri" from whichever parts are present and wraps it
		// in the listening_to resource. For example, a title "Ep 1" with artist "Ann", no album,
		// no year and URI "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3" as the argument to listening_to.
		boolean haveAlbum = false;
		boolean haveArtist = false;
		boolean haveYear = false;

		// Starting from an empty string means a null item still returns the listening_to text,
		// formatted with an empty argument.
		String track = "";
		if (audioItem != null) {
			track = audioItem.getTitle();
			if (track != null && track.length() > 0) {
				final String album = audioItem.getAlbum();
				final String artist = audioItem.getArtist();
				final String year = audioItem.getYear();
				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist and year is
				// present. Album comes first, then artist, then date, and ", " is placed only
				// between parts that are present.
				if (haveAlbum || haveArtist || haveYear) {
					track += " (";
					if (haveAlbum) {
						track += album;
						if (haveArtist) {
							track += ", " + artist;
						}
						if (haveYear) {
							// The year string is parsed by DateParser and rendered with the date
							// shown and the month abbreviated; the same formatting appears in all
							// three branches that include a year.
							final String formatted = DateUtils.formatDateTime(
									this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_MONTH);
							track += ", " + formatted;
						}
					} else if (haveArtist) {
						track += artist;
						if (haveYear) {
							final String formatted = DateUtils.formatDateTime(
									this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_MONTH);
							track += ", " + formatted;
						}
					} else if (haveYear) {
						final String formatted = DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_MONTH);
						track += formatted;
					}
					track += ")";
				}
				// On this branch the text already begins with a non-empty title, so the URI is
				// always preceded by one space.
				final String uri = audioItem.getUri();
				if (track.length() > 0) {
					track += " ";
				}
				track += uri;
			} else {
				// Without a title, the URI alone becomes the description, and a null or empty URI
				// becomes the empty string.
				track = audioItem.getUri();
				if (track == null || track.length() <= 0) {
					track = "";
				} else {
					track = audioItem.getUri();
				}
			}
		}
		track = getString(R.string.listening_to, track);
		return track;
	}

	/**
	 * Sets the selected audio clip as the default ringtone, notification sound, or alarm.
	 *
	 * @param index
	 *            The index of the item in the playlist that must be set as
	 *            the ringtone
	 * @param mode
	 *            One of RingtoneManager.TYPE_ALARM,
	 *            RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_RINGTONE.
	 */
	private void setRingtone(int index, final int mode) {
		// The checks run in a fixed order, and each failure shows a long toast: external storage
		// mounted, playlist present, index valid, item not a live stream, and, for ringtones only,
		// a device with a phone radio. Only when all of them pass is SetRingtoneService started;
		// its outcome comes back through ringtoneReceiver, which onStart registers for
		// RINGTONE_SET and ERROR.
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				final AudioItem audioItem;
				// An out-of-range index is handled the same way as a null item and ends in the
				// "could not get selected item" toast.
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Live-stream items are refused with a message that names the requested sound
					// type, taken from getRingtoneTypeName.
					if (audioItem.getType().isLiveStream()) {
						final String typeName = getRingtoneTypeName(mode);
						final String message = getString(
								R.string.unable_to_set_live_stream, typeName);
						final Toast toast = Toast.makeText(this, message,
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Despite its name, isGsm is true for any phone type other than
						// PHONE_TYPE_NONE, CDMA included, and also when the telephony service is
						// unavailable. As a result, only a device that reports no phone radio
						// blocks TYPE_RINGTONE; notification and alarm sounds are allowed on every
						// device.
						final boolean isGsm = telephonyManager == null
								|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						if (!isGsm && mode == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist's asset folder and the RingtoneManager type
							// travel as extras; these three key strings are the contract with
							// SetRingtoneService.
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.GaltaRen.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.GaltaRen.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.GaltaRen.SetRingtoneService.RINGTONE_TYPE",
									mode);
							startService(intent);
						}
					}
				} else {
					final Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// Without mounted external storage no sound of any type can be set, so this message
			// also names the type requested.
			final String typeName = getRingtoneTypeName(mode);
			final String message = getString(
					R.string.unable_to_set_no_external_storage, typeName);
			final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older
	 * than the given age.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// Asynchronous: the LOAD request goes to the playlist manager service together with the
		// JSON file name and the maximum age, and the outcome arrives later as a PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED broadcast to playlistReceiver. The playlist field is therefore
		// unchanged when this method returns. onCreate passes 0 here while track info is in
		// progress.
		final Intent intent = new Intent("com.GaltaRen.Podcast8185.PlaylistManager.action.LOAD", null,
				this, Podcast8185_PlaylistManager.class);
		intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", "Podcast8185_playlist.json");
		intent.putExtra("com.GaltaRen.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Updates the list adapter with the current playlist.
	 */
	void updateListAdapter(final ListView listView) {
		// A null list view makes the whole method a no-op, including the pending initial play. The
		// first call creates the adapter with the current playlist and cache, and the cache may
		// still be null at that point. Later calls swap the playlist into the existing adapter,
		// and the cache too once it is bound, so the list keeps its adapter instance.
		if (listView != null) {
			if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCache));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCache != null) {
						adapter.setDataSource(audioCache);
					}
				}
			}
			// Restore the saved scroll position.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int listIndex = settings.getInt("listIndex", 0);
				final int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// The automatic first play needs both the playlist and the bound service; if either is
			// missing the flag stays set, so a later call, for example after the service connects
			// or the playlist arrives, can still start track 0.
			if (pendingInitialPlay && playlist != null && audioService != null) {
				playTrack(0);
				pendingInitialPlay = false;
			}
		}
	}

	/**
	 * Sets the specified repeat mode and displays a toast to let the user know.
	 *
	 * @param mode
	 *            The repeat mode to activate.
	 * @param toastText
	 *            The message to show the user, or null to show no message.
	 */
	private void setRepeatMode(final RepeatMode mode,
			final String toastText) {
		// The mode is applied to the service and to the playlist independently, because either may
		// be absent. The mode is also persisted as the enum's name under REPEAT_MODE in the
		// "com.GaltaRen.SoundBoardActivity" preferences file, which is a different file from the
		// per-activity preferences used for the list state.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the new value to the settings file so it'll be restored next
		// time.
		final SharedPreferences settings = getSharedPreferences("com.GaltaRen.SoundBoardActivity",
				MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}
		// Menu items pass null and get no toast; the repeat indicator passes a message describing
		// the new mode.
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Sets the status or "now playing..." text.
	 *
	 * @param text
	 *            The new text.
	 */
	void setStatusText(final String text) {
		// The text is kept in statusText so onSaveInstanceState can store it. The title view is
		// looked up on demand and cached, and playTrack and onStop reset the cache so the next
		// call finds the view again. If the layout has no track_title view, the text is only
		// stored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns true if the given file has been downloaded to the audio cache.
	 */
	boolean isDownloaded(final String uri) {
		// Checks that a file exists at the path the cache maps the URI to, rather than asking for
		// the cache status. It returns false while the cache service is unbound or when the URI is
		// null or empty.
		return audioCache != null && uri != null && uri.length() > 0
				&& new File(audioCache.getFilePath(uri)).exists();
	}

	/**
	 * Plays the item at the specified position.
	 *
	 * @param positionItemIndex
	 *            The index of the item to play.
	 */
	final void playTrack(final int positionItemIndex) {
		// The playlist's current index is set first so the adapter highlights the row even if the
		// service is not bound yet. The item is then read from the adapter at the same index,
		// which treats adapter positions and playlist indices as equal and requires the adapter to
		// be set, as it is after updateListAdapter. Playback itself starts only when the service
		// is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(positionItemIndex);
		}
		final ListAdapter listAdapter = getListAdapter();
		final AudioItem audioItem = (AudioItem) listAdapter
				.getItem(positionItemIndex);
		if (audioItem != null && audioService != null) {
			// The service takes over this activity's playlist and marks the request as
			// user-initiated before the play intent is sent.
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			audioService.setUserAction(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.GaltaRen.extra.TRACK_INDEX", positionItemIndex);
			final AudioCacheService cacheService = audioCache;
			if (cacheService != null) {
				final int msec = cacheService
						.getProgress(audioItem.getUri());
				// A saved position of 0 or more is passed on as SEEK_TO, so an episode the cache
				// recorded at 93000 resumes from there, while a negative value adds no extra and
				// the service decides where to start. A rewind resets this saved progress to 0.
				if (msec >= 0) {
					intent.putExtra("com.GaltaRen.extra.SEEK_TO", msec);
				}
			}
			startService(intent);
			// Playing changes what the title view shows, so the cached reference is dropped and
			// setStatusText looks the view up again.
			trackTitleView = null;
			// Binding with the same play intent covers the case where the service was started
			// before this activity had a connection to it.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Makes the audio service use the new playlist, keeping the track that is
	 * playing selected if the service plays the same playlist.
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the service on the track it is already
		// playing. If the service holds a playlist that differs from the field playlist and comes
		// from a different source, the method returns without handing anything over, and the
		// service keeps its own playlist. The comparison is made against the field playlist, not
		// against newPlaylist, so the index remapping runs only when those two differ.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepareComparison is called each time before isSameAs is used here.
				Playlist.prepareComparison();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					// When the service's own index still points at the playing item, that index
					// number is copied unchanged: index 3 stays 3 in the new playlist. Otherwise
					// the playing item is looked up in the new playlist, first as the same item
					// and then by URI.
					int itemIndex = servicePlaylist.getCurrentIndex();
					if (itemIndex == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(itemIndex),
									audioService.getCurrentItem())) {
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							itemIndex = newPlaylist.indexOf(playingItem);
							if (itemIndex == -1) {
								itemIndex = newPlaylist.indexOfUri(playingItem.getUri());
							}
						} else {
							itemIndex = -1;
						}
					}
					// Only a valid index is applied, so an item missing from the new playlist
					// leaves that playlist's current index as it was.
					if (newPlaylist.isValidIndex(itemIndex)) {
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// Copying the service's playback state lets the list show the correct playing or
				// paused state for the new playlist as soon as it is shown.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	/**
	 * Returns the name of the type of ringtone.
	 *
	 * @param ringtoneType
	 *            One of RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION, or
	 *            RingtoneManager.TYPE_ALARM.
	 *
	 * @return A string like "ringtone" or "notification sound" or "alarm sound"
	 *         describing the value of ringtoneType.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		// Callers pass only the three RingtoneManager constants chosen by context-menu groups 1 to
		// 3; any other value reaches the default branch and throws IllegalArgumentException.
		final String message;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			message = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			message = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			message = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return message;
	}

	/**
	 * Expands the playlist.
	 */
	final void expandPlaylist() {
		// Builds a fresh playlist description and asks the playlist manager to expand it from the
		// four resource arrays of files, titles, descriptions and track types.
		// SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
		// loadPlaylist and savePlaylist use. The expanded playlist comes back through the
		// PLAYLIST_EXPANDED broadcast to playlistReceiver.
		final Intent intent = new Intent(
				"com.GaltaRen.Podcast8185.PlaylistManager.action.EXPAND", null, this,
				Podcast8185_PlaylistManager.class);

		final PlaylistBuilder builder = new PlaylistBuilder(this);
		// The built playlist always has repeat set to OFF and uses getShuffleMode, whatever repeat
		// mode the user last picked.
		final Playlist builderResult = builder.setPath("Podcast8185/podcast_playlist_349859_350066_8185")
                .setSource(PlaylistSource.MANUAL)
				.setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
				.setItemActivity("com.GaltaRen.Podcast8185_Episode").build();
		if (builderResult != null) {
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST", builderResult);
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast8185_track_files);
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast8185_track_titles);
            intent.putExtra("com.GaltaRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast8185_track_descriptions);
            intent.putExtra("com.GaltaRen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast8185_track_types);
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME",
					"Podcast8185_playlist.json");
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays on the refresh item until hideProgress runs; onStop calls it, so a
			// stopped activity never keeps a spinner running.
			showProgress();
		} else {
			// If the builder returns null there is nothing to expand, so the user is told and the
			// list is redrawn with whatever playlist is already current.
			final Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG);
			toast.show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Gets the current shuffle mode.
	 *
	 * @return The shuffle mode; always sequential.
	 */
	final ShuffleMode getShuffleMode() {
		// Because result starts as SEQUENTIAL, that is the value returned, and it is also what
		// both builder calls and the shuffle indicator see.
		ShuffleMode result = ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Saves the current list position and player state to the preferences.
	 */
	private void saveListState() {
		// Stores the first visible row and the pixel offset of its top edge. The offset is
		// negative when that row is partly scrolled off, for example -40, and setSelectionFromTop
		// in updateListAdapter uses the two values to restore the exact scroll position.
		final ListView listView = getListView();

		final int listIndex = listView.getFirstVisiblePosition();
		final View listItem = listView.getChildAt(0);
		// With an empty list there is no child at position 0, so the offset falls back to 0.
		final int listTop = listItem == null ? 0 : listItem.getTop();

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putInt("listIndex", listIndex);

				preferencesEditor.putInt("listTop", listTop);

				// The playback state is stored as its enum name, along with the current index,
				// only when a playlist exists; commit writes these values synchronously.
				if (playlist != null) {
					preferencesEditor.putString("playerState",
							playlist.getPlaybackState().name());

					preferencesEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns true if the audio service is using this activity's playlist.
	 *
	 * @return True if the audio service is using this activity's playlist,
	 *         false otherwise.
	 */
	final boolean isPlayingPlaylist() {
		// True whenever the service holds a playlist from the same source, even if it is idle; it
		// does not mean that audio is running. The previous and next buttons use it to choose
		// between sending a service command and moving the local index.
		boolean audioPlaying = false;
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.hasSameSource(servicePlaylist)) {
				audioPlaying = true;
			}
		}
		return audioPlaying;
	}

	/**
	 * Creates an intent for sharing the track being listened to.
	 *
	 * @return The intent to attach.
	 */
	private Intent createShareIntent() {
		// The share text is chosen in priority order. While the service is active, its now-playing
		// text is used unless it is empty or equals the no_track placeholder, followed by the URI
		// of the current item; for example "Ep 2" and "ep2.mp3" give listening_to("Ep 2") followed
		// by " ep2.mp3". Otherwise the description of the playlist's current item is used. If both
		// give nothing, the app name is used.
		String trackInfo = "";
		if (audioService != null && audioService.isActive()) {
			final String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to, nowPlaying);
			}
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += audioItem.getUri();
			}
		} else {
			// An index of -1 means no current item, so no description is attempted.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfo = getItemDescription(playlist.getCurrentItem());
			}
		}

		if (trackInfo.length() == 0) {
			trackInfo = getString(R.string.listening_to,
					ActionBarHelper.getAppName(this, themeStyle));
		}

		// A plain-text ACTION_SEND intent, used both by the share action provider when the menu is
		// built and by the share menu item when it is selected.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		return intent;
	}

	/**
	 * Shows the progress spinner on the refresh menu item. If refreshMenuItem
	 * is not yet ready, this sets a flag to tell onCreateOptionsMenu to start
	 * the spinner.
	 */
	private void showProgress() {
		// The refresh item's action view is replaced with the progress layout. If the menu has not
		// been built yet, the request is remembered; onCreateOptionsMenu calls this method again,
		// which clears the flag. The flag is also saved in the instance state, so a spinner
		// requested before rotation reappears afterwards.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Stops the progress spinner after the playlist has been expanded.
	 */
	final void hideProgress() {
		// The flag is cleared even when no refresh item exists, so a menu built later does not
		// start a spinner for work that has already finished.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

    /**
     * Loads the audio cache.
     */
    void loadAudioCache() {
        // The task is kept in cacheLoadTask so onStop can cancel it if the activity stops before
        // the task finishes.
        cacheLoadTask = new CacheLoadTask(this);
        if (cacheLoadTask != null) {
            cacheLoadTask.execute();
        }
    }

	/**
	 * Saves the current list to disk.
	 */
	final void savePlaylist() {
		// Asynchronous, like the other manager calls; the saved file is what onRestart reloads
		// when the manager reports SAVED. onStop calls this method only when the playlist is
		// expandable and the manager is not busy.
		final Intent intent = new Intent(
				"com.GaltaRen.Podcast8185.PlaylistManager.action.SAVE", null, this,
				Podcast8185_PlaylistManager.class);
		intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", "Podcast8185_playlist.json");
		intent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Starts the Audio service and binds to it.
	 */
	final void startAudioService() {
		// Only binds, and BIND_AUTO_CREATE creates the service if needed. A service created by
		// binding alone can go away once onStop unbinds, unless a play command sent with
		// startService has started it. Both flags are checked so a second bind is never issued
		// while one is bound or pending.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				final Intent intent = new Intent("com.GaltaRen.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// *******************************************************************************
	// * Override methods
	// ******************************************************************************/

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        ActivityTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

	/**
	 * Handles a click of the player buttons and the shuffle and repeat
	 * indicators.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, which is 0 without a playlist and passes -1 through unchanged when no
            // item is current.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyPlaylist();
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.GaltaRen.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingPlaylist returning true implies audioService is non-null. If the
                // service holds another source, only the local index moves and the list is redrawn
                // so its highlight follows, without starting playback.
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        final String text = getString(R.string.error_no_playlist);
                        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Mirrors the previous button; the local move uses AdvanceMode.MANUAL so the
                // playlist treats it as a user step.
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);

                        final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        final String text = getString(R.string.error_no_playlist);
                        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // The toggled shuffle mode is not applied.
                final ShuffleMode newShuffle;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newShuffle = ShuffleMode.SHUFFLE;
                } else {
                    newShuffle = ShuffleMode.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK, which
                // setRepeatMode still sends to the service and saves to preferences.
                RepeatMode repeat = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
	}// onClick()

	/**
	 * Context-menu items use the platform MenuItem type, unlike the options menu, which uses the
	 * ActionBarSherlock type. onCreateContextMenu gives each item an action constant as its group
	 * id and the row's list position as its item id, so the group selects the action and the item
	 * id selects the row.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean processed = false;
		final int itemId = item.getItemId();
		if (itemId != -1) {
			// Adding playlistOffset turns the list position back into a playlist index; with an
			// offset of 0, row 4 is playlist item 4.
			final int clickedIndex = itemId
					+ playlistOffset;
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Groups 1 to 3 act only while their enable flag is on, so a disabled group is
				// consumed without doing anything.
				if (ringtoneMenuEnabled) {
					setRingtone(clickedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setRingtone(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setRingtone(clickedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Unlike createShareIntent, which describes the current item, this shares the
				// clicked row's own description.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(clickedIndex);
						if (audioItem != null) {
							String dateAndSong = getItemDescription(audioItem);
							// The app-name text is the fallback used when the description is
							// empty.
							if (dateAndSong.length() == 0) {
								final String text = getString(
										R.string.listening_to,
										ActionBarHelper.getAppName(
												this,
												themeStyle));
								dateAndSong = text;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, dateAndSong);
						} else {
							final CharSequence text = getText(R.string.error_could_not_get_selected_item);
							final Toast toast = Toast.makeText(this, text,
									Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						final CharSequence text = getText(R.string.error_no_playlist);
						final Toast toast = Toast.makeText(this, text,
								Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// trackInfoItem must be set before showDialog, because onPrepareDialog for
				// DIALOG_DOWNLOADING_TRACK starts the loader for whatever that field holds.
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(clickedIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_DOWNLOADING_TRACK);
					}
				}
				break;
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(clickedIndex);
					// Live streams and items that cannot be downloaded are ignored without a
					// message. With the cache bound, it is called directly; otherwise a DOWNLOAD
					// intent carrying the URI and the autoplay flag is sent, which reaches the
					// service even when it is not bound. In both paths the file is not saved to
					// disk and playback starts when the download is done.
					if (audioItem != null && audioItem.isDownloadable()) {
						final boolean isLiveStream = audioItem.getType()
								.isLiveStream();
						if (!isLiveStream) {
							if (audioCache != null) {
								final String fileName = audioItem.getUri();
								final boolean saveOnDisk = false;
								final boolean autoPlay = true;
								audioCache
										.download(fileName, saveOnDisk, autoPlay);
							} else {
								final Intent intent = new Intent(
										"com.GaltaRen.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra("com.GaltaRen.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.GaltaRen.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(clickedIndex);
					// Same as download-and-play, except that autoplay is false in both the direct
					// call and the intent.
					if (audioItem != null && audioItem.isDownloadable()) {
						final boolean isLiveStream = audioItem.getType()
								.isLiveStream();
						if (!isLiveStream) {
							if (audioCache != null) {
								final String fileName = audioItem.getUri();
								final boolean saveOnDisk = false;
								final boolean autoPlay = false;
								audioCache
										.download(fileName, saveOnDisk, autoPlay);
							} else {
								final Intent intent = new Intent(
										"com.GaltaRen.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra("com.GaltaRen.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.GaltaRen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache; unlike download and delete, there is no intent
				// to fall back on.
				if (playlist != null && audioCache != null) {
					final AudioItem audioItem = playlist
							.getItem(clickedIndex);
					if (audioItem != null) {
						final String fileName = audioItem.getUri();
						audioCache.cancelDownload(fileName);
					}
				}
				break;
			// Stream and play both go through playTrack; they differ only in their labels and in
			// when onCreateContextMenu offers them.
			case CONTEXT_STREAM:
				playTrack(clickedIndex);
				break;
			case CONTEXT_PLAY:
				playTrack(clickedIndex);
				break;
			case CONTEXT_PAUSE:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean paused = false;
					// Pause is sent only when the service holds a playlist from the same source
					// and the clicked row is its current item; applyPlaylist and setUserAction run
					// before the pause intent is sent.
					if (playlist.hasSameSource(servicePlaylist)) {
						final boolean isCurrent = playlist
								.isCurrentIndex(clickedIndex);
						if (isCurrent) {
							audioService.applyPlaylist();
							audioService.setUserAction(true);
							paused = true;
						}
					}
					if (paused) {
						final Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CONTEXT_STOP:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean isCurrent = false;
					// Stop uses the same same-source and current-row check as pause, so stopping
					// from a row that is not playing does nothing.
					if (playlist.hasSameSource(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(clickedIndex);
					}
					if (isCurrent) {
						audioService.applyPlaylist();
						audioService.setUserAction(true);
						final Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CONTEXT_REWIND:
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService
							.getPlaylist();
					boolean isCurrent = false;
					// For the playing row, the service seeks to 0 and the saved progress is reset.
					// For any other row, only the saved progress is reset, which needs the cache.
					// Resetting progress matters because playTrack sends the cache's progress as
					// SEEK_TO, so without it the next play would resume where it left off.
					if (playlist.hasSameSource(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(clickedIndex);
					}

					boolean rewound = false;
					if (isCurrent) {
						audioService.applyPlaylist();
						audioService.setUserAction(true);
						int restartPosition = 0;
						audioService.seekTo(restartPosition);
						if (audioCache != null) {
							final String fileName = playlist
									.getFileName(clickedIndex);
							audioCache.setProgress(fileName, restartPosition);
						}
						rewound = true;
					} else {
						if (audioCache != null) {
							final String fileName = playlist
									.getFileName(clickedIndex);
							audioCache.setProgress(fileName, 0);
							rewound = true;
						}
					}
					// The list is redrawn only when something was actually reset, so the rows
					// reflect the new position.
					if (rewound) {
						final BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if (baseAdapter != null) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(clickedIndex);
					// Deleting works like downloading: a direct call while the cache is bound,
					// otherwise a DELETE intent carrying the URI.
					if (audioItem != null) {
						if (audioCache != null) {
							final String fileName = audioItem.getUri();
							audioCache.deleteDownload(fileName);
						} else {
							final Intent intent = new Intent(
									"com.GaltaRen.AudioCache.action.DELETE",
									null, this,
									AudioCacheService.class);
							intent.putExtra("com.GaltaRen.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly and skip setting processed
				// to true.
				return super.onContextItemSelected(item);
			}// switch
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}// onContextItemSelected()

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before getListView and the other view lookups below, because they
		// all search it.
		setContentView(R.layout.audio_list);

		// -1 marks a theme that has not been worked out yet, so the style is computed once per
		// instance and then passed to every ActionBarHelper call.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper
					.getThemeStyle(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					actionBarHelper
							.getIcon(this, "list"));
			ActionBarHelper.applyTheme(actionBar, themeStyle);
		}

		final ListView listView = getListView();

		// A long press on a row then calls onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			final Resources resources = getResources();
			ImageHelper.loadImage(backgroundImage, resources, R.drawable.podcast8185_background_image);
		}
		// Tint the background with a translucent frosting.
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			int alpha = 0x7f;
			final int red = 0x33;
			final int green = 0x33;
			final int blue = 0x33;
			alpha = 0x7f;
			// Packs ARGB as (0x7f << 24) | (0x33 << 16) | (0x33 << 8) | 0x33 = 0x7F333333, a dark
			// grey at 127 of 255 alpha, about half transparent, laid over the background image.
			final int newColor = (alpha << 24) | (red << 16) | (green << 8)
					| blue;
			backgroundFrosting.setBackgroundColor(newColor);
		}

		boolean displayTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			// A saved item means a track-info load or dialog was active when the state was saved;
			// together with ShowingTrackInfo it makes the reload below use a maximum age of 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                displayTrackInfoDialog = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// Restoring this flag lets a spinner that was running before recreation start again
			// once onCreateOptionsMenu creates the refresh item.
			refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}


		// Reset on every creation; this method never requests the automatic first-track play.
		pendingInitialPlay = false;

		// If the manager is idle, this method decides how to get the playlist. If it is busy
		// loading or expanding, its result will arrive by broadcast, so only the flags are
		// restored and the spinner is shown while an expansion runs.
		if (!Podcast8185_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// Get the playlist from the playlist manager, or build it here.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload a playlist up to a day old, unless track info is
				// being shown.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || displayTrackInfoDialog) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that is not expandable is built synchronously and shown at once, and
				// needRefreshAction stays as restored, false on a fresh start, so the menu gets no
				// refresh item.
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setPath("Podcast8185/podcast_playlist_349859_350066_8185")
						.setContext(this).setSource(PlaylistSource.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
						.setItemActivity("com.GaltaRen.Podcast8185_Episode").build();
				updateListAdapter(listView);
			}
		} else {
			// A recreated activity already restored these flags from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				// The playlist manager is already busy; restore whether the
				// playlist can be expanded.
				final boolean isExpandable = Playlist
						.isExpandable(this);
				needRefreshAction = isExpandable;
				playlistExpandable = isExpandable;
			}
			if (Podcast8185_PlaylistManager
					.isExpanding(this)) {
				showProgress();
			}
		}

		// Volume controls should modify the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start tracking the activity.
        ActivityTracker.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

        ActivityHelper.initialize(this);
    }// onCreate(Bundle)


	/**
	 * Nothing is added when there is no playlist or the row's index is invalid. Every item gets
	 * its action constant as its group id and the list position as its item id, which
	 * onContextItemSelected decodes using playlistOffset.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int listIndex = info.position;
		final int positionItemIndex = playlistOffset + listIndex;
		if (playlist != null && playlist.isValidIndex(positionItemIndex)) {
			final AudioItem audioItem = playlist.getItem(positionItemIndex);
			if (audioItem != null) {
				final String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache, only the share item can be offered, because every playback
			// and download decision depends on the cache status.
			if (audioCache != null) {
				// canCache separates rows that could still be cached (downloadable, not stored
				// locally, not yet in the cache) from rows already cached or stored locally; each
				// kind gets its own set of items.
				final boolean canCache = audioItem != null
						&& audioItem.isDownloadable() && !audioItem.isStoredLocally()
						&& !audioCache.isInCache(audioItem.getUri());
				if (canCache) {
					if (downloadEnabled) {
						boolean add = false;
						if (audioCache != null) {
							final CacheState state = audioCache.getStatus(audioItem.getUri());
							// Rows that are queued, downloading, downloaded or playing get neither
							// download item; for example, a QUEUED row offers no second download.
							add = state != CacheState.QUEUED
									&& state != CacheState.DOWNLOADING
									&& state != CacheState.DOWNLOADED
									&& state != CacheState.PLAYING;
						}
						if (add) {
							// Download-and-play is hidden while the row is streaming, because it
							// is already being played; a plain download is still offered.
							final boolean forImmediatePlayback = audioCache
									.getStatus(audioItem.getUri()) != CacheState.STREAMING;
							if (forImmediatePlayback) {
								menu.add(CONTEXT_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					final boolean cacheCanBeCancelled = audioCache != null
							&& audioCache.getStatus(audioItem.getUri()) == CacheState.DOWNLOADING;
					if (cacheCanBeCancelled) {
						menu.add(CONTEXT_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered only when the row is not streaming, downloading,
					// downloaded or playing.
					boolean streamEnabled = false;
					if (audioCache != null) {
						final CacheState state = audioCache.getStatus(audioItem.getUri());
						streamEnabled = state != CacheState.STREAMING
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING;
					}
					if (streamEnabled) {
						menu.add(CONTEXT_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}
					// Transport items appear only when the service's playlist has the same source
					// and this row is its current item. Stop, and rewind when the position is
					// above 0, need playing or paused; otherwise rewind depends on a saved cache
					// progress above 0.
					final boolean playbackEnabled = audioService != null
							&& playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(positionItemIndex);
					if (playbackEnabled && audioService.isPlaying()) {
						menu.add(CONTEXT_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (playbackEnabled && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_STOP, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(audioItem.getUri()) > 0) {
						menu.add(CONTEXT_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// For cached or local rows the decision uses the playlist's PlaybackState.
					// Play is offered unless this row is current and Playing, pause while Playing
					// or Preparing, and stop in any state other than Stopped.
					final boolean playbackEnabled = audioService != null
							&& playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(positionItemIndex);
					final PlaybackState playbackState = playlist.getPlaybackState();
					if (!playbackEnabled || playbackState != PlaybackState.Playing) {
						menu.add(CONTEXT_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (playbackEnabled) {
						boolean pauseEnabled = playbackState == PlaybackState.Playing
								|| playbackState == PlaybackState.Preparing;
						if (pauseEnabled) {
							menu.add(CONTEXT_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						final boolean stopEnabled = playbackState != PlaybackState.Stopped;
						if (stopEnabled) {
							menu.add(CONTEXT_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(audioItem.getUri()) > 0) {
						menu.add(CONTEXT_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for rows whose file is in the cache; locally stored
					// rows outside the cache get no delete item.
					if (audioItem != null && audioCache.isInCache(audioItem.getUri())) {
						menu.add(CONTEXT_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareMenuEnabled) {
				// The literal group id 4 must match the share case in onContextItemSelected.
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the dialog with the given id.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// showDialog calls this only the first time an id is used; the activity keeps the dialog
		// and calls onPrepareDialog before every showing, which is where the content is filled in.
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.createThemePicker(this);
			break;
		case DIALOG_DOWNLOADING_TRACK: {
			final ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			final String message = getString(R.string.getting_track_info);
			pdialog.setMessage(message);
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to ProgressCancelListener, which receives this
			// activity.
			pdialog.setOnCancelListener(new ProgressCancelListener(this));
		}
			break;
		case DIALOG_SHOW_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields
			// and onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

			final TrackInfoOkListener listener = new TrackInfoOkListener(this);
			builder = builder.setPositiveButton(android.R.string.ok, listener);

			final TrackInfoCancelListener cancelListener = new TrackInfoCancelListener(
					this);
			builder = builder.setOnCancelListener(cancelListener);

			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The share provider is configured only here, so its intent reflects the playback state at
		// the time the menu was created. With shareProviderEnabled false, its default, the share
		// item is removed from the menu.
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareProviderEnabled) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				final Intent shareIntent = createShareIntent();
				provider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The common items inflated here are the ones ActionBarHelper.handleMenuItem handles in
		// onOptionsItemSelected.
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);

		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				// The playlist is being expanded; show the spinner now that
				// the refresh item exists.
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}// onCreateOptionsMenu

	@Override
	protected void onDestroy() {
        // The loader task is cancelled so its callback does not act on a destroyed activity; the
        // background drawables are released and the fields cleared.
        ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}// onDestroy()

	/**
	 * Called when a list item is clicked. Opens the episode screen for the
	 * clicked item.
	 *
	 * @param l
	 *            The ListView where the click happened.
	 * @param v
	 *            The view that was clicked within the ListView.
	 * @param position
	 *            The position of the view in the list.
	 * @param id
	 *            The row id of the item that was clicked.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// Tapping a row opens the episode screen for it instead of playing it, passing the
		// playlist index and the whole playlist. FLAG_ACTIVITY_CLEAR_TOP brings an existing
		// episode activity in the task to the front and removes the activities above it.
		final int positionItemIndex = playlistOffset + position;
		if (positionItemIndex >= 0) {
            final Intent intent = new Intent(this, Podcast8185_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", positionItemIndex);
			intent.putExtra("PLAYLIST", playlist);
			startActivity(intent);
		}
		super.onListItemClick(l, v, position, id);
	}// onListItemClick(ListView, View, int, long)

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		// Uses the same rule as onPrepareOptionsMenu: the service must hold a playlist from the
		// same source and the playlist must have a current index. Otherwise a toast explains that
		// there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = false;
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				playingPlaylist = playlist
						.hasSameSource(servicePlaylist);
				final int currentTrack = playlist.getCurrentIndex();
				if (!playingPlaylist || currentTrack == -1) {
					final CharSequence text = getText(R.string.no_current_track);
					final Toast toast = Toast.makeText(this, text,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
                    final Intent intent = new Intent(this, Podcast8185_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					intent.putExtra("PLAYLIST", playlist);
					startActivity(intent);
				}
			} else {
				final CharSequence text = getText(R.string.no_current_track);
				final Toast toast = Toast.makeText(this, text,
						Toast.LENGTH_LONG);
				toast.show();
			}
			processed = true;
			break;
        // Both shuffle items leave processed false, so they fall through to ActionBarHelper and
        // then to the superclass.
        case R.id.shuffle_mode_off: {
            // The shuffle mode is not applied.
            break;
        }
        case R.id.shuffle_mode_on: {
            // The shuffle mode is not applied.
            break;
        }
        // The repeat items pass null text, so no toast is shown, and they count as handled only
        // when a playlist exists.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
		case R.id.preferences:
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			processed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();
			processed = true;
			break;
		case R.id.share:
			final Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			processed = true;
			break;
		default:
			break;
		}
		// Unhandled items are offered to ActionBarHelper first and then to the superclass.
		if (!processed) {
			processed = ActionBarHelper.handleMenuItem(this, item);
			if (!processed) {
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	} // onOptionsItemSelected

	@Override
	protected void onPause() {
        ActivityTracker.pauseSession();
        ActivityTracker.onActivityPaused(this);
		super.onPause();

		// Runs every time the activity leaves the foreground, so updateListAdapter always finds a
		// recent scroll position.
		saveListState();

		// Cleared here because onRetainNonConfigurationInstance, which sets the flag, runs later
		// (between onStop and onDestroy) when the activity is torn down for a configuration
		// change.
		retainedForConfigChange = false;
	}// onPause

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			// Each field controls its heading, divider line and text together: a null or empty
			// value hides all three, anything else shows them. The title is the exception and
			// shows the track_has_no_title text instead of being hidden.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					final TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle == null
								|| trackInfoTitle.length() <= 0) {
							final String noTitleString = getString(R.string.track_has_no_title);
							titleTextView.setText(noTitleString);
						} else {
							titleTextView.setText(trackInfoTitle);
						}
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null
							|| trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null
                            || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null
                            || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null
                            || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null
							|| trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view has
							// been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// Posting delays the scroll until after the dialog has been laid out,
							// when the scroll view has a height to scroll within; this only
							// happens when a description is shown.
							if (scrollView != null) {
								scrollView.post(new ScrollToTopRunnable(this,
										scrollView));
							}
						}
					}
				}
			}
			break;
		// Starts the loader that matches the item: StreamTrackLoader for live streams,
		// AssetTrackLoader for bundled assets and FileTrackLoader for everything else. Each loader
		// reports back through its callback. loadTask holds the running task so onDestroy can
		// cancel it.
		case DIALOG_DOWNLOADING_TRACK: {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					final StreamLoadCallback callback = new StreamLoadCallback(
							this, audioItem);
					final StreamTrackLoader task = new StreamTrackLoader(
							callback);
					loadTask = task;
					task.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					final AssetLoadCallback callback = new AssetLoadCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetTrackLoader task = new AssetTrackLoader(callback);
						loadTask = task;
						AssetFileDescriptor assetFileDescriptor = null;
						try {
							// The asset path is "folder/uri" when the playlist has a folder; for
							// example "Podcast8185" and "ep1.mp3" give "Podcast8185/ep1.mp3".
							String assetFileName = audioItem.getUri();
							String assetFolder = playlist.getFolder();
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFileName = assetFolder + "/" + assetFileName;
							}
							assetFileDescriptor = getAssets().openFd(assetFileName);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are cleared and the
							// error handling is posted to run after dialog preparation has
							// finished.
							loadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, audioItem));
							}
						}
						if (assetFileDescriptor != null) {
							task.execute(assetFileDescriptor);
						}
					} else {
						final FileTrackLoader task = new FileTrackLoader(callback);
						loadTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				// Without an item there is nothing to load, so NoTrackRunnable is posted to run
				// after the dialog has been prepared.
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs before the menu is shown, so the go-to-current-track item is visible only when a
		// same-source playlist has a current index.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playingPlaylist = false;
				final Playlist servicePlaylist = audioService
						.getPlaylist();
				playingPlaylist = playlist
						.hasSameSource(servicePlaylist);
				final int currentTrack = playlist.getCurrentIndex();
				if (!playingPlaylist || currentTrack == -1) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// Receivers were unregistered while the activity was stopped, so manager broadcasts sent
		// during that time were missed. An EXPANDED status triggers another expansion, SAVED
		// reloads a file up to a day old, and any other status does nothing. A playlist that is
		// not expandable stays in memory and is not reloaded.
		super.onRestart();
		if (playlistExpandable) {
            ActivityTracker.onRestart();
			final PlaylistStatus playlistState = Podcast8185_PlaylistManager
					.loadStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is up to a day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it later because the list must be ready first.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			final ListView listView = getListView();
			// Cleared after it is applied so a later resume does not restore a stale position.
			listView.onRestoreInstanceState(listState);
			listState = null;
		}

        ActivityTracker.onActivityResumed(this);
	}// onResume()

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The activity is being recreated for a configuration change.
		retainedForConfigChange = true;
		final Object result = super.onRetainNonConfigurationInstance();
		return result;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The list's own state and all the dialog and progress fields are saved so onCreate can
		// rebuild the same screen. trackInfoItem is stored only when set, so its absence after
		// restore means no load was pending.
		super.onSaveInstanceState(outState);
		final ListView listView = getListView();

		listState = listView.onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is up; otherwise the last stored
        // value is not saved again.
        if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// The theme is applied again because the action bar may need restyling after the activity
		// is restarted.
		super.onStart();
        ActivityTracker.onActivityStarted(this);
		// Make sure the correct action bar is displayed
		final ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.applyTheme(actionBar, themeStyle);

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound first and the cache service after it; both binds are skipped
		// while one is bound or pending.
		startAudioService();

		if (!audioCacheBound) {
			if (!audioCacheBinding) {
				audioCacheBinding = true;
				final Intent intent = new Intent("com.GaltaRen.AudioCache.action.START", null,
						this, AudioCacheService.class);
				bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
			}
		}

		// Every receiver is registered only when its field is null, which onStop ensures by
		// clearing each one after unregistering it.
		if (audioCacheReceiver == null) {
			final IntentFilter audioCacheFilter = new IntentFilter(
					"com.GaltaRen.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast8185_AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			final IntentFilter serviceFilter = new IntentFilter(
					"com.GaltaRen.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.GaltaRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.GaltaRen.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.GaltaRen.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.GaltaRen.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast8185_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.GaltaRen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.GaltaRen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast8185_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

		if (playlistReceiver == null) {
			// These broadcasts deliver the results of loadPlaylist, expandPlaylist and
			// savePlaylist.
			final IntentFilter playlistFilter = new IntentFilter("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast8185_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}// onStart()

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is idle, so onRestart
		// has a recent file for its SAVED path.
		if (playlistExpandable) {
			final boolean busy = Podcast8185_PlaylistManager
					.isSavingOrExpanding(this);
			if (!busy) {
				savePlaylist();
			}
		}

		final CacheLoadTask task = cacheLoadTask;
		if (task != null) {
			task.cancel(true);
			cacheLoadTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Detach the list adapter from its data source.
		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setDataSource(null);
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forget the cached views; they are looked up again when needed.
		trackTitleView = null;
		// The cached views are dropped and looked up again when needed; hideProgress stops any
		// spinner on the refresh item.
		seekBar = null;

		hideProgress();

        ActivityTracker.stopSession();
	}// onStop()

	@Override
	protected void onUserLeaveHint() {
	}
}// Podcast8185
