/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist through PlaylistStore and checks its age, EXPAND builds a full Playlist from four
 * string-array resources with PlaylistBuilder and can then save it, and SAVE writes a Playlist to
 * a private file. Each step records its PlaylistStatus through setStatus in private preferences,
 * which the static helpers read back from any context, and reports its outcome by broadcast.
 * CANCEL is handled in onStartCommand on the main thread and reaches the worker through the
 * volatile fields.
 */
package com.GaltaRen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast8185_PlaylistManager extends IntentService
{
	//volatile, to make sure that the values are visible on all threads:
	private volatile PlaylistStore cache;
	/**
	 * Builder of the current EXPAND request, kept so onStartCommand and onDestroy can cancel it
	 * while it runs.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the last value given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a CANCEL start command; the shown code never resets it, so it stays true
	 * for the life of this service instance.
	 */
	private volatile boolean cancelled;

	public Podcast8185_PlaylistManager() {
		super("Podcast8185_PlaylistManager");
	}

	/**
	 * Returns a Playlist only when the store loads without being cancelled, its state is not
	 * ERROR, and it is young enough. Otherwise it returns null and leaves a status telling why:
	 * STALE, NOT_FOUND, ERROR_LOADING, or the caller's LOADING when the store was cancelled or in
	 * error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		cache = new PlaylistStore();
		if (cache != null) {
			try {
				//don't load the old file if it's too old:
				boolean loadCache = false;
				// The time is taken before load, so the age is measured from the moment loading
				// started.
				long loadTimestamp = System.currentTimeMillis();
				cache.load(this, filename);
				if ( !cache.isCancelled() ) {
					long ageMS = loadTimestamp - cache.timestamp;
					if ( cache.state != TaskState.ERROR ) {
						// A limit of zero or below turns the age check off. With the default limit
						// of one day (86,400,000 ms), a file saved two days ago has an age of
						// 172,800,000 ms and is STALE. A timestamp in the future gives a negative
						// age and is also treated as too old.
						if ( (maxAgeMilliSecs <= 0)
						  || ((ageMS >= 0) && (ageMS <= maxAgeMilliSecs)) ) { //not too old
							loadCache = true;
						}
						else
							setStatus(PlaylistStatus.STALE);
					}
				}
				if (loadCache) {
					result = new Playlist(cache, this);
					setStatus(PlaylistStatus.FRESH);
				}
				else {
					result = null;
				}
			} catch (FileNotFoundException fnfe) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				result = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else
			result = null;
		return result;
	}
	
	/**
	 * Reads the same preferences file and "STATUS" key that setStatus writes, so any component can
	 * query the state without reaching the service instance. It returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.GaltaRen.Podcast8185.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			//else the status is still unknown
		}
		//else the status is still unknown
		return result;
	}
	
	/**
	 * A null or empty filename, a null playlist, or a write failure all end in ERROR_SAVING and an
	 * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist value, String filename)
	{
		try {
			if ( (value != null) && (filename != null) && !"".equals(filename) )
			{
				setStatus(PlaylistStatus.SAVING);

				//keep the saved/expanded playlist, so it won't have to be loaded again:
				cache = new PlaylistStore(value);
				if (cache != null)
				{
					cache.state = TaskState.RUNNING;
					DataOutputStream output = null;
					try {
						output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						cache.save(output);
						cache.state = TaskState.DONE;
					}
					catch (IOException ioe) {
						cache.state = TaskState.ERROR;
						// The exception is rethrown after the store is marked ERROR, so the outer
						// catch sets the status and broadcasts the error.
						throw ioe;
					}
					finally {
						if (output != null) {
							// The nested finally closes the stream even when flush throws.
							try {
								output.flush();
							} finally {
								output.close();
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the new playlist status to the preferences
	 */
	private void setStatus(PlaylistStatus value)
	{
		// commit writes synchronously, so a status read through loadStatus right after this call
		// already sees the new value.
		status = value;
		
		SharedPreferences prefs = getSharedPreferences("com.GaltaRen.Podcast8185.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Can be called if there is an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GaltaRen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * @return Whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		//cancel unfinished work, except while saving:
		if ( (status != PlaylistStatus.SAVING)
		  && (cache != null) && (  (cache.state == TaskState.PENDING)
		                      || (cache.state == TaskState.RUNNING) ) )
			cache.state = TaskState.CANCELLED;

		if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.GaltaRen.Podcast8185.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.GaltaRen.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.GaltaRen.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ( (filename != null) && !"".equals(filename) )
				{
					// loadPlaylist replaces cache, so the cancellation check just after it looks
					// at this load's store.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A CANCEL delivered during the load wins over a result, so no PLAYLIST_LOADED
					// is sent once cancelling has begun.
					if ( (cancelled) || ((cache != null) && cache.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST", playlist);
							broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// By this point loadPlaylist has left the reason for the failure in
						// status, and the broadcast sends it.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.GaltaRen.Podcast8185.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist playlist = null;
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);

				Playlist intentPlaylist = intent.getParcelableExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST");
				if (intentPlaylist != null)
				{
					playlistId = intentPlaylist.getId();
					// Each resource id defaults to 0 when the extra is absent.
					int filesAudioArrayId      = intent.getIntExtra("com.GaltaRen.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesAudioArrayId     = intent.getIntExtra("com.GaltaRen.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.GaltaRen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesAudioArrayId      = intent.getIntExtra("com.GaltaRen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename                   = intent.getStringExtra("com.GaltaRen.PlaylistManager.extra.FILENAME");
					// Saving needs a filename that is not empty and the flag set. A missing
					// filename still passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding         = !"".equals(filename) && intent.getBooleanExtra("com.GaltaRen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylist.getId());
					}
					else if (intentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistBuilder(intentPlaylist.getId(), intentPlaylist.getSections());
							if (expander != null)
							{
								String[] arrayOfFiles = res.getStringArray(filesAudioArrayId);
								String[] arrayOfTitles = res.getStringArray(titlesAudioArrayId);
								String[] arrayOfDescriptions = res.getStringArray(descriptionsArrayResId);
								String[] arrayOfTypes = res.getStringArray(typesAudioArrayId);
	
								// The builder is given title, description, author and image URL
								// before expand, and build then produces the Playlist that is
								// broadcast.
								playlist = expander
									.setTitle(intentPlaylist.getTitle())
									.setDescription(intentPlaylist.getDescription())
									.setAuthor(intentPlaylist.getAuthor())
									.setImageUrl(intentPlaylist.getImageUrl())
									.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTypes)
									.build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;

					// Checked after expanding, so a CANCEL that arrived during expand suppresses
					// the EXPANDED broadcast and the save.
					if ( (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.GaltaRen.Podcast8185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST", playlist);
							broadcastIntent.putExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// listeners get the playlist before it reaches disk.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.GaltaRen.Podcast8185.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise this
				// status lasts until ERROR_SAVING replaces it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist( intent.getParcelableExtra("com.GaltaRen.PlaylistManager.extra.PLAYLIST")
				             ,intent.getStringExtra("com.GaltaRen.PlaylistManager.extra.FILENAME") );
			}
			else if ("com.GaltaRen.Podcast8185.PlaylistManager.action.CANCEL".equals(action))
			{
				//do nothing here, because onStartCommand does the cancelling
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.GaltaRen.Podcast8185.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (cache != null) {
					cache.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
