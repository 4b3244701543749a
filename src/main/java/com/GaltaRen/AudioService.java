package com.GaltaRen;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions and bound by the screens, which call its members directly. It tells the screens
 * what it does with broadcasts: the state, the position while playing, track changes, the now
 * playing text and errors. An episode held by the download cache plays from its file, any other
 * from its URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	// actions
	public final static String ACTION_START    = "com.GaltaRen.audio.action.START";
	public final static String ACTION_PLAY     = "com.GaltaRen.audio.action.PLAY";
	public final static String ACTION_PAUSE    = "com.GaltaRen.audio.action.PAUSE";
	public final static String ACTION_STOP     = "com.GaltaRen.audio.action.STOP";
	public final static String ACTION_NEXT     = "com.GaltaRen.audio.action.NEXT";
	public final static String ACTION_PREVIOUS = "com.GaltaRen.audio.action.PREVIOUS";

	// extras
	public final static String EXTRA_TRACK_INDEX      = "com.GaltaRen.extra.TRACK_INDEX";
	public final static String EXTRA_SEEK_TO          = "com.GaltaRen.extra.SEEK_TO";
	public final static String EXTRA_PLAYER_TYPE      = "com.GaltaRen.extra.PLAYER_TYPE";
	public final static String EXTRA_STATE            = "com.GaltaRen.extra.STATE";
	public final static String EXTRA_CURRENT_ITEM     = "com.GaltaRen.extra.CURRENT_ITEM";
	public final static String EXTRA_FILE             = "com.GaltaRen.extra.FILE";
	public final static String EXTRA_SEEK_POSITION    = "com.GaltaRen.extra.SEEK_POSITION";
	public final static String EXTRA_NOW_PLAYING_TEXT = "com.GaltaRen.extra.NOW_PLAYING_TEXT";
	public final static String EXTRA_ERROR_MESSAGE    = "com.GaltaRen.extra.ERROR_MESSAGE";

	// broadcasts
	public final static String BROADCAST_STATE_CHANGED            = "com.GaltaRen.broadcast.STATE_CHANGED";
	public final static String BROADCAST_POSITION_CHANGED         = "com.GaltaRen.broadcast.POSITION_CHANGED";
	public final static String BROADCAST_TRACK_CHANGED            = "com.GaltaRen.broadcast.TRACK_CHANGED";
	public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.GaltaRen.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public final static String BROADCAST_ERROR                    = "com.GaltaRen.broadcast.ERROR";

	/** Time between two POSITION_CHANGED broadcasts while playing. */
	static final long POSITION_INTERVAL = 1000L;

	/** Gives bound clients the running service. */
	public static class AudioBinder extends Binder {
		private final AudioService service;

		AudioBinder(AudioService service) {
			this.service = service;
		}

		public AudioService getService() {
			return service;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Broadcasts the position, then posts itself again, for as long as the player plays. */
	private final Runnable positionTask = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing && prepared) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL);
			}
		}
	};

	/** The cache service, once bound; it says whether an episode has a downloaded file. */
	AudioCacheService audioCache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private MediaPlayer player;
	private Playlist playlist;
	/** The track loaded into the player, null before the first. */
	private AudioItem currentItem;
	/** The index last announced with TRACK_CHANGED. */
	private int announcedIndex = -1;
	private PlaybackState state = PlaybackState.Stopped;
	/** True once the player has prepared the loaded track, until it is reset. */
	private boolean prepared;
	/** Whether playback starts when preparing ends; a pause while preparing clears it. */
	private boolean startWhenPrepared;
	/** Position to seek to when preparing ends, -1 for none. */
	private int pendingSeek = -1;
	private boolean playingLocalFile;
	private boolean active;
	/** Set by the screens before a command they send for the user. */
	private boolean userAction;
	private int playerType = 2;

	// SERVICE --------------------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, getTrackIndex()),
					intent.getIntExtra(EXTRA_SEEK_TO, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
				changeTrack();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				changeTrack();
			}
		}
		userAction = false;
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder(this);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionTask);
		player.release();
		player = null;
		unbindService(cacheConnection);
		super.onDestroy();
	}

	// PLAYBACK -------------------------------------------------------------------------------

	/**
	 * Plays the track at index. The track already loaded resumes (or keeps playing); another one is
	 * loaded. seekTo, when not -1, is the position to play from.
	 */
	private void play(int index, int seekTo) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		active = true;
		playlist.setCurrentIndex(index);
		announceTrack(index);
		if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
			if (prepared) {
				if (seekTo >= 0) {
					player.seekTo(seekTo);
				}
				if (state != PlaybackState.Playing) {
					startPlayer();
				}
			} else {
				// still preparing: start when ready
				if (seekTo >= 0) {
					pendingSeek = seekTo;
				}
				startWhenPrepared = true;
				setState(PlaybackState.Preparing);
			}
		} else {
			load(item, seekTo);
		}
	}

	/** Loads item into the player and prepares it; playback starts once it is prepared. */
	private void load(AudioItem item, int seekTo) {
		resetPlayer();
		if (audioCache != null && currentItem != null && !item.isSameAs(currentItem)) {
			audioCache.setStatus(currentItem.getUri(), CacheState.STOPPED);
		}
		currentItem = item;
		String uri = item.getUri();
		String source = uri;
		playingLocalFile = !item.isRemote();
		if (audioCache != null && audioCache.isInCache(uri)) {
			source = audioCache.getFilePath(uri);
			playingLocalFile = true;
		}
		broadcastNowPlayingText();
		try {
			player.setDataSource(source);
		} catch (IOException e) {
			fail(e.getMessage());
			return;
		}
		pendingSeek = seekTo;
		startWhenPrepared = true;
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void startPlayer() {
		player.start();
		setState(PlaybackState.Playing);
		handler.removeCallbacks(positionTask);
		handler.post(positionTask);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			handler.removeCallbacks(positionTask);
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			startWhenPrepared = false;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (state != PlaybackState.Stopped) {
			reset();
			broadcastState();
		}
	}

	/**
	 * After NEXT or PREVIOUS moved the playlist: the new track plays if the player was playing
	 * (or about to), else it is only selected and the old one unloaded.
	 */
	private void changeTrack() {
		boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
		announceTrack(playlist.getCurrentIndex());
		if (playing) {
			load(playlist.getCurrentItem(), -1);
		} else {
			boolean wasStopped = state == PlaybackState.Stopped;
			reset();
			currentItem = null;
			if (!wasStopped) {
				broadcastState();
			}
		}
	}

	/** Sends TRACK_CHANGED when index is not the track last announced. */
	private void announceTrack(int index) {
		if (index != announcedIndex) {
			announcedIndex = index;
			Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(intent);
		}
	}

	/** Unloads the player and reports the error. */
	private void fail(String detail) {
		String title = (currentItem.getTitle() != null) ? currentItem.getTitle() : currentItem.getUri();
		reset();
		broadcastState();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title)
				+ ((detail != null) ? " (" + detail + ")" : ""));
		sendBroadcast(intent);
	}

	private void resetPlayer() {
		handler.removeCallbacks(positionTask);
		player.reset();
		prepared = false;
		pendingSeek = -1;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		broadcastState();
	}

	// MEDIA PLAYER LISTENERS -----------------------------------------------------------------

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		if (startWhenPrepared) {
			startPlayer();
		} else {
			broadcastState();
		}
	}

	/** The track ended: the playlist's repeat mode chooses what follows, if anything. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(positionTask);
		if (playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			announceTrack(playlist.getCurrentIndex());
			load(playlist.getCurrentItem(), -1);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	// BROADCASTS -----------------------------------------------------------------------------

	private void broadcastState() {
		if (audioCache != null && currentItem != null && state != PlaybackState.Preparing) {
			// the cache keeps what the player does with the episode; the screens' labels and menus read it
			audioCache.setStatus(currentItem.getUri(), state == PlaybackState.Paused ? CacheState.PAUSED
					: state == PlaybackState.Stopped ? CacheState.STOPPED
					: playingLocalFile ? CacheState.PLAYING : CacheState.STREAMING);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		sendBroadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, currentItem.getUri());
		intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(intent);
	}

	// MEMBERS THE SCREENS CALL ---------------------------------------------------------------

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getNextAction() { return ACTION_NEXT; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Makes playlist the one the actions play; its tracks are indexed by TRACK_INDEX. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Gives the playlist set last the player's state, which the list screen reads from it. */
	public void applyPlaylist() {
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	public void setUserAction(boolean userAction) {
		this.userAction = userAction;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Unloads the player without telling the screens; the next PLAY loads its track afresh. */
	public void reset() {
		resetPlayer();
		state = PlaybackState.Stopped;
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/** The track loaded into the player, or before any, the playlist's current one. */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public int getTrackIndex() {
		return (playlist != null) ? playlist.getCurrentIndex() : -1;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		return (currentItem != null && currentItem.getTitle() != null)
				? currentItem.getTitle() : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** True while a remote track plays (or is loaded) from its URI. */
	public boolean isStreaming() {
		return state != PlaybackState.Stopped && !playingLocalFile;
	}

	/** True while a track plays (or is loaded) from a file on the device. */
	public boolean isPlayingLocalFile() {
		return state != PlaybackState.Stopped && playingLocalFile;
	}

	/** The position in milliseconds, -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The length of the prepared track in milliseconds, 0 when none is. */
	public int getDuration() {
		return prepared ? player.getDuration() : 0;
	}

	/** Moves the prepared track to msec; while it is still preparing, it starts there. */
	public void seekTo(int msec) {
		if (prepared) {
			player.seekTo(msec);
		} else if (state != PlaybackState.Stopped) {
			pendingSeek = msec;
		}
	}
}
