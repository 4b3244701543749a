/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, stream, download,
 * cancel or delete it from the buttons, a context menu and the options menu. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them. Between those calls the service fields may be null, so most
 * cache actions fall back to sending an intent to the service instead of calling it. The shared
 * state is playlist plus trackIndex: showTrack sets the index and fills the views, and
 * getCurrentUri derives from them the URI that the receivers compare each broadcast against. The
 * receivers call back into the package-private helpers here to refresh the seek bar, the buttons,
 * the status text and the menu items.
 */
package com.GaltaRen;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast8185_Episode extends SherlockActivity {

    /**
     * Passed to ShareActionProvider so that the ranking of share targets is kept in its own
     * history file instead of the provider's default one.
     */
    static final String SHARE_HISTORY_FILE = "share_history.xml";
    /**
     * Name under which the cache state is saved in onStop; the cache receiver reacts to a LOADED
     * broadcast only when its FILENAME extra equals this name.
     */
    static final String CACHE_FILENAME = "Podcast8185_cache.dat";
    /**
     * Item ids for the context menu, added in onCreateContextMenu and dispatched in
     * onContextItemSelected; addMenuItemOnce looks items up by id, so the nine values must stay
     * distinct.
     */
    static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_DOWNLOAD = 12;
    static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_STREAM = 14;
    static final int CONTEXT_PLAY = 15;
    static final int CONTEXT_PAUSE = 16;
    static final int CONTEXT_STOP = 17;
    static final int CONTEXT_REWIND = 18;
    static final int CONTEXT_DELETE = 19;

    /**
     * Package-private and assigned only outside this class, apart from being cleared in onStop, so
     * every use here checks it for null first.
     */
    AudioService audioService; // link back to our AudioService
    AudioCacheService audioCache; // link back to our AudioCacheService
    /**
     * Playlist shown on screen, read from the PLAYLIST extra in onStart or onNewIntent;
     * playWithMode hands it to AudioService before playback starts.
     */
    Playlist playlist; // playlist we're currently showing
    boolean cacheLoadRequested;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and a negative result makes the
     * action bar title fall back to the app name.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the episode on screen, -1 until showTrack accepts an index; it is
     * saved under "Track" so the same episode is shown after the activity is recreated.
     */
    int trackIndex = -1;
    private boolean showShareMenu = false;
    /**
     * Play mode for the plain Play actions, reloaded from preferences on each onStart; the Stream
     * context item ignores it and always streams.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler that the cache receiver uses to post a delayed status reset after a
     * downloaded file is deleted.
     */
    final Handler handler = new Handler();

    /**
     * References kept from onCreateOptionsMenu so that updateMenuItems and updateGotoMenuItem can
     * change visibility later without being handed a menu; they stay null until the menu is
     * created.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Shared listener instances, so that updatePlayPauseButtons can swap the buttons area between
     * play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);

    /**
     * Set to true outside this class once the connection is made; together with
     * audioServiceBindRequested it stops onStart from binding a second time.
     */
    boolean audioServiceBound;
    /**
     * True from the bindService call until onStop, so an onStart that runs again before the
     * connection arrives does not bind twice.
     */
    private boolean audioServiceBindRequested;

    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    /**
     * Same pair of bound and requested flags as for the audio service, guarding the cache service
     * binding in the same way.
     */
    boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    private ImageView backgroundImage;
    private TextView statusView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    ProgressBar downloadProgress;
    SeekBar seekBar;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds a handler, a task, an interval and a running flag; schedulePositionUpdates and
     * cancelPositionUpdates use the flag so the task is pending at most once.
     */
    private ListAdapterHelper progressUpdater = new ListAdapterHelper(new ProgressCallback(this));
    /**
     * Posted on the seek bar one second after setupSeekBar finds the current track playing.
     */
    Runnable positionUpdater = new PositionUpdateTask(this);

    /**
     * Static, so one value is shared by every instance of this activity.
     */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();
    /**
     * Private and assigned only here; it gates the download entries in the context menu and the
     * download, cancel and delete items in the options menu.
     */
    private static boolean cacheEnabled = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so it is registered at most once at a time.
     */
    private Podcast8185_Episode_AudioServiceReceiver audioServiceReceiver;
    private Podcast8185_Episode_FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast8185_Episode_AudioCacheServiceReceiver audioCacheReceiver;


    //--------------------------------------------------------------------------
    //
    //      CLASS Podcast8185_Episode
    //
    //--------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Reports the back press to ActivityTracker and then finishes directly instead of calling
        // super.
        ActivityTracker.onActivityBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Every id handled here returns true; any other id is passed to the superclass and its
        // result is returned.
        boolean result = true;
        switch (item.getItemId()) {
        case CONTEXT_PLAY:
            // Plain Play follows playMode from preferences, whereas Stream forces STREAM whatever
            // the preference is.
            playWithMode(playMode);
            break;
        case CONTEXT_STREAM:
            playWithMode(PlayMode.STREAM);
            break;
        case CONTEXT_STOP:
            // Stop goes to AudioService as an intent, and only when the service holds a playlist
            // of the same source, so playback of an unrelated playlist is left alone.
            if (isPlaylistPlaying()) {
                startService(new Intent("com.GaltaRen.audio.action.STOP", null, this, AudioService.class));
            }
            break;
        case CONTEXT_PAUSE:
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            break;
        case CONTEXT_DOWNLOAD_AND_PLAY:
            // With the cache bound the request is made by a direct call; otherwise a DOWNLOAD
            // intent with AUTOPLAY true starts the cache service to do it. The last argument of
            // download matches the AUTOPLAY extra of the intent path.
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, true);
            } else {
                Intent i = new Intent("com.GaltaRen.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.GaltaRen.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.GaltaRen.extra.AUTOPLAY", true);
                startService(i);
            }
            break;
        case CONTEXT_DOWNLOAD:
            // Download-only takes the same two paths as download-and-play, with autoplay false in
            // both.
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent i = new Intent("com.GaltaRen.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.GaltaRen.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.GaltaRen.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        case CONTEXT_DELETE:
            // Delete also falls back to a DELETE intent when the cache is unbound; the DELETED
            // broadcast that follows updates the status text.
            if (audioCache != null) {
                audioCache.deleteDownload(getCurrentUri());
            } else {
                Intent i = new Intent("com.GaltaRen.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                i.putExtra("com.GaltaRen.extra.FROM_URI", getCurrentUri());
                startService(i);
            }
            break;
        case CONTEXT_REWIND:
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item, which can differ from the shown one; the seek bar and time text are
            // reset only when the shown track is the one playing.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem media = playlist.getCurrentItem();
                    if (media != null) {
                        audioCache.setProgress(media.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
            }
            break;
        case CONTEXT_CANCEL_DOWNLOAD:
            // Cancel has no intent fallback, so it has no effect while the cache service is
            // unbound.
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast8185);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // Color.parseColor throws IllegalArgumentException on a malformed string; the catch
            // leaves the layout's own text colour in place.
            try {
                // expand the short "#rgb" / "#argb" forms to the long form
                final String spec = "#bebebe";
                String color;
                // Short forms have every digit doubled: "#abc" becomes "#aabbcc" and "#fabc"
                // becomes "#ffaabbcc". A seven-character spec takes the default branch and passes
                // through unchanged.
                if (spec.charAt(0) == '#') {
                    switch (spec.length()) {
                    case 4:
                    case 5:
                        color = "#";
                        for (int n = 1; n < spec.length(); n++) {
                            char ch = spec.charAt(n);
                            color = color + ch + ch;
                        }
                        break;
                    default:
                        color = spec;
                        break;
                    }
                } else {
                    color = spec;
                }
                statusText.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                // keep the default text colour
            }
        }

        // if we're using buttons to show play/pause status, get them
        if (playButton == null) {
            // Each button may be missing from the layout; every one found gets its click listener
            // and a context menu, so a long press opens the menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            // The buttons area also gets a context menu; its click listener is set later by
            // updatePlayPauseButtons according to the playing state.
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1) {
            // Looked up only while still -1, so a value that is already set is kept.
            themeIndex = ActionBarHelper.getIndex(this, "com.GaltaRen.Podcast8185");
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.setupActionBar(
                    ab,
                    true,
                    actionBarHelper.getIcon(this, "list"));
            if (themeIndex >= 0) {
                ActionBarHelper.setTitle(ab, ActionBarHelper.getTitle(this, themeIndex));
            } else {
                // fall back to the app name
                ActionBarHelper.setTitle(ab, getString(R.string.app_name));
            }
        }

        // get our background image, if used
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        // The image and the frosting layer are both optional in the layout, so each is touched
        // only when found.
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage,
                    getResources(),
                    R.drawable.podcast8185_background_image);
        }
        View frost = findViewById(R.id.background_frosting);
        if (frost != null) {
            // ARGB value with alpha 0x7F out of 0xFF, so the frosting is about half transparent
            // over the background image.
            frost.setBackgroundColor(0x7F333333);
        }

        // if we have a stashed track index, use it
        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, but onSaveInstanceState always writes "Track",
            // so a restored bundle carries the saved value, -1 included.
            trackIndex = savedInstanceState.getInt("Track");

            // if we have a playlist passed directly, show this track index in
            // it
            if (playlist != null && trackIndex != -1) {
                // showTrack needs a playlist; when none is held yet, onStart shows the restored
                // index once it has read the playlist.
                showTrack(trackIndex);
            }
        }

        // if we have a playlist but no track yet, take both from the intent
        if (playlist != null && trackIndex == -1) {
            // Takes the playlist and the start index from the launching intent; showTrack changes
            // trackIndex only when the playlist has an item for that index.
            Intent i = getIntent();
            if (i != null) {

                // find out what track we want to start with
                int newTrackIndex =
                    i.getIntExtra("TRACK_INDEX", -1);

                playlist = i.getParcelableExtra("PLAYLIST");

                showTrack(newTrackIndex);
            }
        }

        // ---
        // keep track of which Activity we have on top
        // ---
        ActivityTracker.setupAdLayout(this, (android.widget.LinearLayout) findViewById(R.id.contentLayout), AdPosition.NONE);

        // ---
        // let the volume keys control media playback
        // ---
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set first; no action is added unless the cache is bound and a playlist is
        // held.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                // A remote item not yet in the cache gets the download, cancel and stream choices;
                // a local or already cached item gets play instead.
                AudioItem media = playlist.getItem(trackIndex);
                if (media != null && media.isRemote() &&
                        !audioCache.isInCache(getCurrentUri())) {

                    // 'download and play' is only allowed if we've got local
                    // file storage enabled
                    if (cacheEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItemOnce(menu,
                                CONTEXT_DOWNLOAD_AND_PLAY,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItemOnce(menu,
                                CONTEXT_DOWNLOAD,
                                R.string.audio_context_menu_download);
                    }
                    // Cancel is offered only while the item is QUEUED or DOWNLOADING.
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemOnce(menu,
                                CONTEXT_CANCEL_DOWNLOAD,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // as long as we don't have a file already downloaded, give
                    // our user the option to stream it
                    String uri = getCurrentUri();
                    CacheState status;
                    // Stream is offered unless the status is STREAMING, DOWNLOADING, DOWNLOADED,
                    // PLAYING or PAUSED; the assignment inside the expression fetches the status
                    // once for all the checks. For example, NONE or QUEUED allows streaming.
                    boolean streamable =
                            audioCache != null &&
                            (status = audioCache.getStatus(uri)) !=
                                    CacheState.STREAMING &&
                                    status != CacheState.DOWNLOADING &&
                                    status != CacheState.DOWNLOADED &&
                                    status != CacheState.PLAYING &&
                                    status != CacheState.PAUSED;
                    if (streamable) {
                        addMenuItemOnce(menu,
                                CONTEXT_STREAM,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause needs the service to be playing this exact track; Stop below also
                    // accepts paused. isPlayingCurrentTrack is false when audioService is null, so
                    // the calls after && never reach a null service.
                    if (isPlayingCurrentTrack() &&
                            audioService.isPlaying()) {
                        addMenuItemOnce(menu,
                                CONTEXT_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemOnce(menu,
                                CONTEXT_STOP,
                                R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless this exact track is already playing.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemOnce(menu,
                                CONTEXT_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() &&
                            audioService.isPlaying()) {
                        addMenuItemOnce(menu,
                                CONTEXT_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemOnce(menu,
                                CONTEXT_STOP,
                                R.string.audio_context_menu_stop);
                    }
                } else {
                    // audioService is null in this branch, so isPlayingCurrentTrack is false, the
                    // || stops before audioService.isPlaying, and Play is always added.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemOnce(menu,
                                CONTEXT_PLAY,
                                R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered only once the seek bar shows progress above 0, whichever
                // branch was taken above.
                if (seekBar != null &&
                        seekBar.getProgress() > 0) {
                    addMenuItemOnce(menu,
                            CONTEXT_REWIND,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered whenever the current URI is in the cache, for local and remote
                // items alike.
                if (audioCache.isInCache(getCurrentUri())) {
                    addMenuItemOnce(menu,
                            CONTEXT_DELETE,
                            R.string.audio_context_menu_delete);
                }

            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        // Dialog id 0 is the theme picker; any other id is left to the superclass.
        case 0:
            result = DialogFactory.createThemePicker(this);
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    //=== navigation menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept for later visibility changes; findItem returns null for an
        // id the inflated menu lacks, and every later use checks for that.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the text is "title (preachers, series, date) uri", leaving out each
        // missing part and its comma. For example, preachers "A" and a parsed date give "Title (A,
        // date) uri", and with none of the three it is "Title uri". With sharing off, the share
        // item is removed.
        if (showShareMenu) {
            // share menu
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareProvider =
                    (ShareActionProvider) share.getActionProvider();
                // ShareActionProvider keeps its own history of chosen targets in this file.
                shareProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
                {
                    String body = "";
                    String subj = getTitle().toString();

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(trackIndex);
                        if (current != null) {
                            body = current.getTitle();
                            String preachers = current.getPreachers();
                            String series = current.getSeries();
                            String published = current.getPublished();
                            boolean gotPreachers =
                                    preachers != null &&
                                    preachers.length() > 0;
                            boolean gotSeries =
                                    series != null && series.length() > 0;
                            boolean gotDate =
                                    published != null &&
                                    published.length() > 0;
                            if (gotPreachers || gotSeries || gotDate) {
                                body += " (";
                                if (gotPreachers) {
                                    body += preachers;
                                    if (gotSeries) {
                                        body += ", " + series;
                                    }
                                    if (gotDate) {
                                        Date parsed;
                                        // A date that DateParser cannot parse is left out of the
                                        // brackets.
                                        parsed = DateParser.parse(published);
                                        if (parsed != null) {
                                            body += ", " +
                                                    DateUtils.formatDateTime(
                                                            this,
                                                            parsed.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE |
                                                                    DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else {
                                    if (gotSeries) {
                                        body += series;
                                        if (gotDate) {
                                            Date parsed;
                                            parsed = DateParser.parse(published);
                                            if (parsed != null) {
                                                body += ", " +
                                                        DateUtils.formatDateTime(
                                                                this,
                                                                parsed.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_ALL);
                                            }
                                        }
                                    }
                                }
                                // A date on its own gets no leading comma, because nothing comes
                                // before it inside the brackets.
                                if (gotDate && !gotPreachers && !gotSeries) {
                                    Date parsed;
                                    parsed = DateParser.parse(published);
                                    if (parsed != null) {
                                        body +=
                                                DateUtils.formatDateTime(
                                                        this,
                                                        parsed.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                body += ")";
                            }
                            body += " ";
                            body += current.getUri();
                        }
                    } else {
                        // Without a playlist the activity title is used as the body.
                        body = subj;
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The body is placed into the listening_to string resource as its format
                    // argument.
                    i.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.listening_to, body));
                    shareProvider.setShareIntent(i);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Common items from ActionBarHelper are appended after this screen's own menu.
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // keep track of which Activity we have on top
        ActivityTracker.onActivityDestroyed(this);

        // The drawables are cleared after super so that the ImageView drops its references to the
        // loaded background image once the activity is gone.
        super.onDestroy();

        // clean-up
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent
            // instead of the one that launched the activity.
            setIntent(intent);

            // if we have a playlist passed in, use it instead of anything we
            // might have passed in
            Playlist newPlaylist =
                    intent.getParcelableExtra("PLAYLIST");
            // An intent without a PLAYLIST extra keeps the current playlist, so a TRACK_INDEX-only
            // intent picks a track within the playlist already shown.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // if we have an index number, show this index into our playlist
            int newIndex =
                    intent.getIntExtra("TRACK_INDEX", -1);
            // -1 is the default when TRACK_INDEX is absent, and the shown track is then left
            // unchanged.
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean result = true;

        // The download, delete, rewind and stop items behave exactly like their context-menu
        // counterparts, including the intent fallbacks used while a service is unbound.
        switch (item.getItemId()) {
        case R.id.download:
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                i = new Intent("com.GaltaRen.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                i.putExtra("com.GaltaRen.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.GaltaRen.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.delete:
            if (audioCache != null) {
                audioCache.deleteDownload(getCurrentUri());
            } else {
                i = new Intent("com.GaltaRen.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                i.putExtra("com.GaltaRen.extra.FROM_URI", getCurrentUri());
                startService(i);
            }
            break;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem media = playlist.getCurrentItem();
                    if (media != null) {
                        audioCache.setProgress(media.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
            }
            break;
        case R.id.stop:
            if (isPlaylistPlaying()) {
                startService(new Intent("com.GaltaRen.audio.action.STOP", null, this, AudioService.class));
            }
            break;
        // Jumps to this playlist's current index; -1 means no current track, and the user is told
        // so by a toast instead.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            // Opens the preferences screen; a changed default play mode takes effect at the next
            // onStart.
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        default:
            // Unhandled ids go first to ActionBarHelper, which covers the common items inflated in
            // onCreateOptionsMenu, and then to the superclass.
            result = ActionBarHelper.handleMenuItem(this, item);
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
            break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Session and activity tracking are reported before super.onPause.
        ActivityTracker.pauseSession();
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto current track is shown only when the service holds a playlist of the same source
        // and the playlist's current index is set and differs from the shown one. For example,
        // current 3 and shown 5 shows it, and current 3 and shown 3 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null &&
                    playlist.hasSameSource(audioService.getPlaylist())) {
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentTrack != -1 &&
                        currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        boolean visible;
        // Download-related items require cache use enabled, a bound cache, and a remote item: not
        // yet in the cache for download and cancel, in it for delete. Otherwise all three are hidden.
        if (cacheEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            visible = item != null && item.isRemote() && !audioCache.isInCache(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(visible && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isInCache(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // keep track of which Activity we have on top
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is saved as well, so a recreated activity restores "no track" instead of track 0.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist is read only when none is held, so one delivered by onNewIntent survives a
        // stop and start.
        ActivityTracker.onActivityStarted(this);

        // get playlist if we don't have it yet
        if (playlist == null) {
            playlist = getIntent().getParcelableExtra("PLAYLIST");
        }

        // if we have a playlist, show our track
        if (playlist != null) {
            // An index already set, by a restore or an earlier showTrack, takes precedence over
            // the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {

                    // find out what track we want to start with
                    int newTrackIndex =
                        i.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Reloaded on every start so a change made in the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed; the requested flag blocks a second
        // bindService before the connection arrives and sets audioServiceBound.
        if (audioServiceBound == false && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("com.GaltaRen.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false && !cacheBindRequested) {
            // Same guard for the cache service, which also receives a START action in its bind
            // intent.
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.GaltaRen.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register AudioService broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.GaltaRen.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.GaltaRen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.GaltaRen.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.GaltaRen.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.GaltaRen.broadcast.ERROR");
            // Filter categories only have to contain those of the incoming broadcast, so
            // broadcasts sent with no category still match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast8185_Episode_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // register FileDownloader broadcast receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter;
            downloadFilter = new IntentFilter("com.GaltaRen.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.GaltaRen.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.GaltaRen.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.GaltaRen.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast8185_Episode_FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        // register AudioCacheService broadcast receiver
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter;
            cacheFilter = new IntentFilter("com.GaltaRen.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.GaltaRen.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast8185_Episode_AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Binding completes asynchronously, so audioService may still be null here; setupSeekBar
        // then only refreshes the seekBar reference.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        // The cache is saved before unbinding, while audioCache may still be set; if it is
        // unbound, a SAVE_CACHE intent starts the service to do the save.
        super.onStop();

        // save cache
        if (audioCache != null) {
            audioCache.saveCache(CACHE_FILENAME);
        } else {
            Intent i;
            i = new Intent("com.GaltaRen.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            i.putExtra("com.GaltaRen.extra.FILENAME", CACHE_FILENAME);
            startService(i);
        }

        // unregister our audio service
        if (audioServiceBound) {
            // Clearing both flags lets the next onStart bind again, and nulling the field makes
            // every helper treat the service as absent until then.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        // unregister our cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // unregister AudioService broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered only if it was registered and is then nulled, so
            // onStart can register a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister FileDownloaderReceiver broadcast receiver
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister AudioCacheService broadcast receiver
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped; setStatusText and getSeekBar look them up again on
        // next use.
        statusView = null;

        seekBar = null;

        // keep track of which Activity we have on top
        ActivityTracker.stopSession();
    }

    //--------------------------------------------------------------------------
    //
    //      HELPER METHODS
    //
    //--------------------------------------------------------------------------

    /*
     * HELPER: addMenuItemOnce()
     */
    private static void addMenuItemOnce(ContextMenu contextMenu,
                                        int id,
                                        int title) {

        // don't add the same item twice!
        if (contextMenu.findItem(id) == null) {
            // findItem returns null only for an id not yet in the menu, so each action appears at
            // most once however many branches try to add it.
            contextMenu.add(Menu.NONE,
                    id,
                    Menu.NONE,
                    title);
        }
    }

    /*
     * HELPER: cancelPositionUpdates()
     */
    final void cancelPositionUpdates() {
        // Needs both the updater and the time view; it removes the pending task and clears running
        // so schedulePositionUpdates can post again.
        if (progressUpdater != null && timeCurrentView != null) {
            ListAdapterHelper updater = progressUpdater;
            updater.handler.removeCallbacks(updater.task);
            updater.running = false;

            // make sure the current time is showing again
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * HELPER: getCurrentUri()
     */
    final String getCurrentUri() {
        // Without a playlist or a shown track this returns "". isCurrentFile and the receivers
        // reject empty URIs, so "" never matches a broadcast.
        String uri = playlist != null ? playlist.getFileName(trackIndex) : null;
        return uri != null ? uri : "";
    }

    /*
     * HELPER: getSeekBar()
     */
    final SeekBar getSeekBar() {
        // Looked up lazily, because onStop nulls the field.
        if (seekBar == null) {
            seekBar = (SeekBar) (findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    /*
     * HELPER: getSeekPosition()
     */
    private int getSeekPosition() {
        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /*
     * HELPER: isCurrentFile()
     */
    final boolean isCurrentFile(String uri) {
        // Null and empty never match, which keeps broadcasts from matching when getCurrentUri
        // returns "" because nothing is shown.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /*
     * HELPER: isDownloadable()
     */
    private boolean isDownloadable(String uri) {
        // False while the cache is unbound; any status other than the four listed, such as NONE or
        // CANCELLED, counts as downloadable.
        boolean result = false;
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(uri);
            if (status != CacheState.QUEUED &&
                    status != CacheState.DOWNLOADING &&
                    status != CacheState.DOWNLOADED &&
                    status != CacheState.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /*
     * HELPER: isPlayingCurrentTrack()
     */
    private boolean isPlayingCurrentTrack() {
        // Playlists are compared with hasSameSource rather than by identity, and the service's
        // track index must also equal trackIndex.
        return audioService != null &&
                playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == trackIndex;
    }

    /*
     * HELPER: isPlaylistPlaying()
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist of the same source; the playback state itself
        // is not checked.
        return audioService != null &&
                playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist());
    }

    /*
     * HELPER: isQueuedOrDownloading()
     */
    private boolean isQueuedOrDownloading(String uri) {
        // False while the cache is unbound; QUEUED and DOWNLOADING are the two states that allow a
        // cancel.
        boolean result = false;
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(uri);
            if (status == CacheState.QUEUED ||
                    status == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /*
     * HELPER: pausePlayback()
     */
    final void pausePlayback() {
        // Only the shown track is paused; the cache status is set to PAUSED before the PAUSE
        // intent is sent to the service.
        if (isPlayingCurrentTrack()) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
            }
            startService(new Intent("com.GaltaRen.audio.action.PAUSE", null, this, AudioService.class));
        }
    }

    /*
     * HELPER: playWithMode()
     */
    void playWithMode(PlayMode mode) {
        // A trackIndex the playlist rejects, -1 included, makes the call do nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist and reset before PLAY, so the TRACK_INDEX
                // extra refers to positions in this playlist.
                audioService.setPlaylist(playlist);
                audioService.reset();
                audioService.setActive(true);
            }
            AudioItem media = playlist.getItem(trackIndex);
            if (media != null) {
                // Local files, resources and live streams play directly. Remote items go through the
                // cache: a cached copy plays locally, STREAM mode streams, and otherwise the item is
                // downloaded with autoplay so the DOWNLOADED broadcast starts playback.
                if (!media.isLocalFile() && !media.isResource() && !media.isLiveStream()) {
                    if (media.isRemote()) {
                        if (audioCache != null) {
                            // A cached copy plays with status PLAYING, unless the service is
                            // already streaming this same file, in which case STREAMING is shown.
                            if (audioCache.isInCache(media.getUri())) {
                                // play the downloaded copy
                                Intent i = new Intent("com.GaltaRen.audio.action.PLAY", null, this, AudioService.class);
                                i.putExtra("com.GaltaRen.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
                                // The seek bar's progress is in milliseconds; playback starts
                                // there and the same value is saved as the item's progress in the
                                // cache.
                                int position = getSeekPosition();
                                i.putExtra("com.GaltaRen.extra.SEEK_TO", position);
                                audioCache.setProgress(media.getUri(), position);
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isStreaming()) {
                                    updateStatus(CacheState.STREAMING);
                                } else {
                                    updateStatus(CacheState.PLAYING);
                                }
                                startPlaybackService(i);
                            } else if (mode == PlayMode.STREAM) {
                                Intent i = new Intent("com.GaltaRen.audio.action.PLAY", null, this, AudioService.class);
                                i.putExtra("com.GaltaRen.extra.TRACK_INDEX", trackIndex);
                                i.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                i.putExtra("com.GaltaRen.extra.SEEK_TO", position);
                                audioCache.setProgress(media.getUri(), position);
                                // When streaming, the status reads PLAYING only if the service is
                                // already playing this file from a local copy.
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isPlayingLocalFile()) {
                                    updateStatus(CacheState.PLAYING);
                                } else {
                                    updateStatus(CacheState.STREAMING);
                                }
                                startPlaybackService(i);
                            } else if (isDownloadable(media.getUri())) {
                                // download first, then play
                                String uri = media.getUri();
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCache.setProgress(media.getUri(), getSeekPosition());
                                        if (!audioCache.download(uri, false, true)) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote items can only be played through the cache, so with it
                            // unbound the user is told instead.
                            Toast.makeText(this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files, resources and live streams are played directly; saving progress
                    // to the cache happens only if it is bound.
                    Intent i = new Intent("com.GaltaRen.audio.action.PLAY", null, this, AudioService.class);
                    i.putExtra("com.GaltaRen.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.GaltaRen.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    i.putExtra("com.GaltaRen.extra.SEEK_TO", position);
                    if (audioCache != null) {
                        audioCache.setProgress(media.getUri(), position);
                    }
                    updateStatus(CacheState.PLAYING);
                    startPlaybackService(i);
                }
            }
        }
    }

    /*
     * HELPER: resetProgress()
     */
    final void resetProgress() {
        // Unlike getSeekBar this looks the view up inline; the time text is reset even when the
        // layout has no seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /*
     * HELPER: restoreProgress()
     */
    final void restoreProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            // A saved progress of 0 or less leaves the seek bar and time text as they are rather
            // than resetting them.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setTimeCurrent(FormatUtils.formatMillis(progress));
            }
        }
    }

    /*
     * HELPER: schedulePositionUpdates()
     */
    final void schedulePositionUpdates() {
        if (progressUpdater != null) {
            ListAdapterHelper updater = progressUpdater;
            // The running flag makes repeated calls leave only one pending task;
            // cancelPositionUpdates clears it again.
            if (!updater.running) {
                updater.handler.postDelayed(updater.task, updater.interval);
                updater.running = true;
            }
        }
    }

    /*
     * HELPER: setStatusText()
     */
    final void setStatusText(String text) {
        // Looked up lazily, because onStop nulls the cached view.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /*
     * HELPER: setTimeCurrent()
     */
    final void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /*
     * HELPER: setTimeTotal()
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /*
     * HELPER: setupSeekBar()
     */
    final void setupSeekBar() {
        // Always looks the seek bar up again, since onStop nulls it; nothing else happens until
        // the service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean onCurrentTrack =
                    playlist != null &&
                    playlist.hasSameSource(audioService.getPlaylist()) &&
                    audioService.getTrackIndex() == trackIndex;
            // When the service has prepared this exact track, max and position come from the
            // service in milliseconds; a position or duration of 0 or less shows "0:00".
            if (audioService.isPrepared() && onCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setTimeCurrent(FormatUtils.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTimeTotal(FormatUtils.formatMillis(duration));
                } else {
                    setTimeTotal("0:00");
                }
                if (audioService.isPlaying()) {
                    // positionUpdater is posted one second later, and only while the service is
                    // playing.
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                // not our track: show the position saved in the cache
                AudioItem media;
                // Any other case shows the progress saved in the cache for the shown item; with no
                // cache or no item the bar goes to 0 but the time text is left unchanged.
                if (playlist != null) {
                    media = playlist.getItem(trackIndex);
                } else {
                    media = null;
                }
                if (audioCache != null && media != null) {
                    int progress = audioCache.getProgress(media.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(FormatUtils.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A fresh change listener is attached on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
            // The pause button shows only when the service is playing and it is this track that is
            // playing.
            updatePlayPauseButtons(audioService.isPlaying() && onCurrentTrack);
        }
    }

    /*
     * HELPER: showCacheStatus()
     */
    final void showCacheStatus(String uri) {
        // Shows nothing new while the cache is unbound.
        if (audioCache != null) {
            updateStatus(audioCache.getStatus(uri));
        }
    }

    /*
     * HELPER: showTrack()
     */
    void showTrack(int index) {
        if (playlist != null) {
            // An index with no item in the playlist leaves everything unchanged, trackIndex
            // included.
            AudioItem media = playlist.getItem(index);
            if (media != null) {
                trackIndex = index;
                String title = media.getTitle();
                String description = media.getDescription();
                String published;
                // The date is shown relative to now at minute resolution; a string DateParser
                // can't parse is shown as given, and no date hides the date view.
                if (media.getPublished() != null && media.getPublished().length() > 0) {
                    Date parsed = DateParser.parse(media.getPublished());
                    Date now = new Date();
                    if (parsed != null) {
                        published = DateUtils.getRelativeTimeSpanString(
                                parsed.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        published = media.getPublished();
                    }
                } else {
                    published = "";
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The count is 1-based: index 4 in a playlist of 10 gives the arguments 5 and
                    // 10.
                    String trackOf = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackOf);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (published != null && published.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(published);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // no artist is known for this podcast
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The item's duration is in seconds while the seek bar works in milliseconds, so
                // 1800 s gives a total time from formatSeconds and a seek bar max of 1800000.
                showCacheStatus(media.getUri());
                restoreProgress(media.getUri());
                if (media.getDuration() > 0) {
                    setTimeTotal(FormatUtils.formatSeconds(media.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(media.getDuration() * 1000);
                    }
                }
                // The menus are refreshed because the download, cancel, delete and goto items
                // depend on which track is shown.
                updateGotoMenuItem();
                updateMenuItems();

                if (audioService != null) {
                    // The buttons follow the service's isPlaying; the branches below then set the
                    // seek bar, position updates and status text according to the playback state.
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        cancelPositionUpdates();
                        // statusOrDefault keeps a specific cache status such as STREAMING and uses
                        // PLAYING only when the cache reports NONE.
                        updateStatus(statusOrDefault(getCurrentUri(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        // A paused track schedules the position updater, while a playing one
                        // cancels it and relies on setupSeekBar posting positionUpdater.
                        schedulePositionUpdates();
                        updateStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        cancelPositionUpdates();
                        updateStatus(statusOrDefault(getCurrentUri(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        cancelPositionUpdates();
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item that is not cached, since
                            // a cached one plays from its local copy.
                            if (current != null &&
                                    current.isRemote() &&
                                    (audioCache == null ||
                                    !audioCache.isInCache(current.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * HELPER: startPlaybackService()
     */
    void startPlaybackService(Intent intent) {
        // startService keeps the service running apart from any binding; when unbound the same
        // PLAY intent is used to bind, and when bound the seek bar is refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /*
     * HELPER: statusOrDefault()
     */
    final CacheState statusOrDefault(String uri, CacheState fallback) {
        CacheState status;
        if (audioCache != null) {
            status = audioCache.getStatus(uri);
        } else {
            status = CacheState.NONE;
        }
        // For example, a cache status of DOWNLOADED is returned as is, while NONE or an unbound
        // cache gives the fallback.
        return status == CacheState.NONE ? fallback : status;
    }

    /*
     * HELPER: updateGotoMenuItem()
     */
    final void updateGotoMenuItem() {
        boolean show = true;
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Hidden without a service, without a shown track, when the service holds another
            // playlist, or when the shown track is already the current one.
            if (audioService == null ||
                    trackIndex == -1 ||
                    !isPlaylistPlaying() ||
                    (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                show = false;
            }
            // The menu is invalidated only when visibility flips, and onPrepareOptionsMenu then
            // recomputes it by its own rules.
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                invalidateOptionsMenu();
            }
        }
    }

    /*
     * HELPER: updateMenuItems()
     */
    final void updateMenuItems() {
        // Each item is compared with its present visibility, and the menu is invalidated once if
        // any item changed; with no cache or no playlist all three are hidden.
        boolean changed = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem media = playlist.getItem(trackIndex);
            boolean notCached = media != null && media.isRemote() && !audioCache.isInCache(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = notCached && isDownloadable(uri);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel is shown only while the status is DOWNLOADING.
                boolean show = notCached &&
                        audioCache != null &&
                        audioCache.getStatus(uri) == CacheState.DOWNLOADING;
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = media != null && media.isRemote() && audioCache.isInCache(getCurrentUri());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            invalidateOptionsMenu();
        }
    }

    /*
     * HELPER: updatePlayPauseButtons()
     */
    void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The buttons area's click listener switches too, so a tap on it pauses while playing
            // and plays otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at any time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * HELPER: updateStatus()
     */
    void updateStatus(CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status text; every other state shows its label.
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusView.setText(status.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }
}
