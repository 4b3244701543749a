package com.GaltaRen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// download and save audio cache in the background
public class AudioCacheService extends Service implements PlaylistDataSource {
	
	//VARIABLES
    //commands
    //generic
    public final static String ACTION_START           = "com.GaltaRen.AudioCache.action.START";
    /**
     * ACTION_SAVE_CACHE and ACTION_LOAD_CACHE read EXTRA_FILENAME and use DEFAULT_CACHE_FILE when
     * it is missing or empty; ACTION_DOWNLOAD and ACTION_DELETE read EXTRA_URI.
     */
    public final static String ACTION_SAVE_CACHE      = "com.GaltaRen.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE      = "com.GaltaRen.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM        = "com.GaltaRen.AudioCache.action.SET_ITEM";
    // specific
    public final static String ACTION_DOWNLOAD  = "com.GaltaRen.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE  = "com.GaltaRen.AudioCache.action.DELETE";

    // Extras
    public final static String EXTRA_URI = "com.GaltaRen.extra.FROM_URI";     // download file from this URI
    public final static String EXTRA_PATH = "com.GaltaRen.extra.TO_PATH";     // local path of the downloaded file

    public final static String EXTRA_FILENAME = "com.GaltaRen.extra.FILENAME"; // name of a file to be used for an operation
    public final static String EXTRA_FILE = "com.GaltaRen.extra.FILE";
    public final static String EXTRA_OVERWRITE = "com.GaltaRen.extra.OVERWRITE"; // whether to overwrite an existing file
    public final static String EXTRA_ERROR_MESSAGE = "com.GaltaRen.extra.ERROR_MESSAGE";
    public final static String EXTRA_STATUS = "com.GaltaRen.extra.STATUS";
    public final static String EXTRA_AUTOPLAY = "com.GaltaRen.extra.AUTOPLAY";
    public final static String EXTRA_ACCEPT_HEADER = "com.GaltaRen.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.GaltaRen.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_AUDIO_CACHE = "com.GaltaRen.extra.AUDIO_CACHE";

    // Actions it may send
    public final static String BROADCAST_DOWNLOADED       = "com.GaltaRen.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING      = "com.GaltaRen.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.GaltaRen.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DELETED          = "com.GaltaRen.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGE    = "com.GaltaRen.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_SAVED            = "com.GaltaRen.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED           = "com.GaltaRen.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ERROR            = "com.GaltaRen.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_CANCELLED        = "com.GaltaRen.AudioCache.broadcast.CANCELLED";

    // cache file used when no file name is given
    public final static String DEFAULT_CACHE_FILE = "com.GaltaRen_cache.dat";


    /**
     * Null only after onDestroy, so every delegating method below checks it first. The whole
     * object is replaced when a load finishes.
     */
    PlaylistDataSource cache;


    /**
     * Name of the file the current cache was last loaded from. It stays empty until the first load
     * completes, and onDestroy saves back to it.
     */
    String cacheFileName = "";
    String pendingFileName = "";   // the next file for which a cache was requested while the current one was still being saved
    /**
     * Set when a save is started and cleared by the saver receiver on SAVED, CANCELLED or ERROR.
     * savingFileName lets a repeat request for the same file be dropped and stale broadcasts be
     * ignored.
     */
    boolean isSaving;
    String savingFileName;
    /**
     * Same life cycle as isSaving and savingFileName, but for loads, cleared by the loader
     * receiver.
     */
    boolean isLoading;
    String loadingFileName;

    private final Handler handler = new Handler();
    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        // The cache is non-null from construction, so requests arriving before any load still have
        // a map to write into.
        cache = new AudioCacheMap();

    }

    
    //METHODS
    
    // SERVICE BINDING -------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // The service is being created

        // set the services cache if it was not already set
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            // A cache that is null or still the shared EMPTY instance is replaced, so setListener
            // below never acts on the shared EMPTY instance.
            cache = new AudioCacheMap();
        }

        // create a listener for this service's status and message
        cache.setListener(new ServiceCacheListener(this));

        IntentFilter filter = null;  // intents and intent-filters

        // start listening for broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so a second onCreate on
            // the same instance does not register it twice.
            filter = new IntentFilter("com.GaltaRen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.GaltaRen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.GaltaRen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.GaltaRen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        // start listening for broadcasts from AudioCacheSaver
        if (saverReceiver == null) {
            filter = new IntentFilter("com.GaltaRen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.GaltaRen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.GaltaRen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the receiver is newly registered, so no save
                // from before registration is treated as in progress.
                isSaving = false;
                savingFileName = "";
            }
        }

        // start listening for broadcasts from AudioCacheLoader
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.GaltaRen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.GaltaRen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.GaltaRen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }

    } // onCreate()

    // register a receiver that only gets broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()

        String action = intent.getAction();

        // Every start intent must carry an action; an action that matches none of the constants
        // falls through and does nothing.
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Both null and "" fall back to DEFAULT_CACHE_FILE, because saveCache and loadCache
            // ignore empty names.
            if ((filename == null) || (filename.length() == 0)) {
                filename = DEFAULT_CACHE_FILE;
            }
            saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null) || (filename.length() == 0)) {
                filename = DEFAULT_CACHE_FILE;
            }
            loadCache(filename);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            // Both flags default to false when absent: the file is not overwritten and not played
            // after download.
            String uri = intent.getStringExtra(EXTRA_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overWrite, autoPlay);
        }

        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_URI);
            deleteDownload(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }


    /**
     * A new ServiceBinder is created on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()

        // initialize the binder mechanism
        return new ServiceBinder(this);

    }


    //return true if we want onRebind called
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()

        return true;
    }
    /**
     * Receivers are removed first, so no downloader, saver or loader broadcast can reach a service
     * whose cache is about to become null.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here means the final save below is not skipped by
            // saveCache's same-name check. Its SAVED broadcast is no longer received.
            isSaving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // save cache to file
        saveCache(cacheFileName);

        // This must run after the final saveCache, because saveCache does nothing once cache is
        // null. If no cache was ever loaded, cacheFileName is empty and nothing is saved.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }



    // PLAYLIST DATA SOURCE --------------------------------------------------------------------------------------------

    // Get the cache item for a URI
    @Override
    public final CacheItem getCacheItem(String uri) {
        // Once the cache is gone, getters return neutral values: an empty item, NONE, "", false,
        // or -1 for progress.
        return (cache != null) ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    // Get the cache status for a URI
    @Override
    public final CacheState getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }

    // Directory where the cached files are stored
    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }


    // Check whether a cached copy exists locally for a URI
    @Override
    public final boolean isInCache(String uri) {
        return (cache != null) ? cache.isInCache(uri) : false;
    }


    @Override
    public final boolean hasItem(String uri) {
        return (cache != null) ? cache.hasItem(uri) : false;
    }

    // Get the local file path for a URI
    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        // The listener is kept on the service only. The cache's own listener is the one set in
        // onCreate or by the loader receiver.
        listener = cacheListener;
    }

    //setters
    @Override
    public final void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    // Set the local file path for a URI
    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final int getProgress(String uri) {
        return (cache != null) ? cache.getProgress(uri) : -1;
    }

    @Override
    public final String generateFilePath(String uri) {
        return (cache != null) ? cache.generateFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }


    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum's name, so receivers must turn it back with
        // CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }



    // FILE DOWNLOADER -------------------------------------------------------------------------------------------------------

    public final boolean download( String uri, boolean overWrite, boolean autoPlay) {
        //request to download a file

        // Returns false and changes no state when there is no cache or the URI is empty.
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }

        // Without overWrite, a cached copy that is still on disk is reported at once, with no
        // network access.
        if (!overWrite && cache.isInCache(uri)) {
            // get the file path of the cached copy
            String path = cache.getFilePath(uri);
            // An entry marked cached whose file has gone falls through and is downloaded again.
            if (new File(path).exists()) {
                // the file already exists
                cache.setStatus(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_URI, uri);
                intent.putExtra(EXTRA_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // When offline, nothing is queued and the status is left as it was.
        if (!NetworkUtils.isOnline()) {
            return false;
        }

        // QUEUED is set before the downloader starts; the receiver later moves it to DOWNLOADING,
        // DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(uri, CacheState.QUEUED);

        // create the storage directory
        new File(cache.getCachePath()).mkdirs();

        // The path is stored in the cache before the intent is built, so the downloader and later
        // getFilePath calls see the same location.
        String filePath = cache.generateFilePath(uri);
        cache.setFilePath(uri, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PATH, cache.getFilePath(uri));
        // The Accept header asks for any audio type, and text/html below is listed as
        // unacceptable, so an HTML page served in place of audio is refused.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
        unacceptable_mime_types.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_mime_types);
        startService(intent);

        // true means the download was handed to FileDownloader, not that it has finished.
        return true;
    }


    final void broadcastDownloading(String uri, String toPath) {
        // notify listeners of the download in progress
        Intent intent = new Intent(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath, boolean autoPlay) {
        // send a download-complete message, so the playlist can handle this file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, url);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE is sent rather than omitting it, so receivers reading it get "" when
        // no file applies.
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }



    // FILE DELETER -------------------------------------------------------------------------------------------------------
    public final boolean deleteDownload(String uri) {
        // Requires a cache, a non-empty URI and a network connection; otherwise returns false with
        // no change.
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }

        if (!NetworkUtils.isOnline()) {
            return false;
        }

        // Only URIs the cache reports as cached are handled; anything else returns false.
        if (cache.isInCache(uri)) {
            String filePath = cache.getFilePath(uri);
            if ((filePath != null) && (filePath.length() > 0)) {
                if ((new File(filePath)).exists()) {
                    //sets the listeners
                    DeleteCallback callback = new DeleteCallback(this, uri, filePath);
                    // create the object that will delete the files
                    FileDeleteTask task = new FileDeleteTask(callback);

                    // the paths to the files to be deleted
                    String[] paths = {filePath};
                    // start delete in background
                    task.execute(paths);

                } else {  // we only need to reset the file status without actually deleting it.
                    // The file is already gone, so only the cache entry is reset.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
            // Also true when the recorded path is empty, though nothing was deleted or reset then.
            return true;
        }

        return false;
    }


    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String toPath) {
        // notify listeners of the deleted file
        Intent intent = new Intent(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PATH, toPath);
        sendBroadcast(intent);
    }


    /**
     * Switches the service to another cache file. With nothing loaded it loads directly. For a
     * different file it saves the current cache first, and the saver receiver loads the pending
     * file on any outcome. Only the latest request is kept.
     */
    public final void requestCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
                loadCache(filename);
            }
            else if (!filename.equals(cacheFileName)) {
                // keep the new filename as pending
                pendingFileName = filename;
                // and save the current cache first
                saveCache(cacheFileName);
            }
            else { // we've already loaded the cache from the same file
                // Asking for the file already loaded cancels any earlier pending switch.
                pendingFileName = "";
            }
        }
    }


    /**
     * Saving is done by the AudioCacheSaver service, which receives the cache in the intent.
     * Ignored when the name is empty or the cache is null.
     */
    final void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            // are we already saving a file with the same name?
            if (filename.equals(savingFileName)) {
                // A save to this name is already running; its result broadcast ends it.
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache must be an AudioCacheMap here, or this cast throws.
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            isSaving = true;
            savingFileName = filename;
            startService(intent);
        }
    }


    /**
     * Loading runs in AudioCacheLoader. The current cache stays in use until the LOADED broadcast
     * swaps it in.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            // are we already loading a file with the same name?
            if (filename.equals(loadingFileName)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            isLoading = true;
            loadingFileName = filename;
            startService(intent);

            // Loading the pending file directly counts as serving that request.
            if (filename.equals(pendingFileName)) {
                // clear pending file name
                pendingFileName = "";
            }
        }
    }


    /**
     * Only a download already in DOWNLOADING gets a cancel request; other states are left
     * unchanged.
     */
    public final void cancelDownload(String uri) {
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return;
        }

        CacheState status = cache.getStatus(uri);
        // A QUEUED download is not cancelled and will still run.
        if (status == CacheState.QUEUED) {
            // queued downloads are left alone
        }

        else if (status == CacheState.DOWNLOADING) {
            // send cancel action to abort the download with the specified uri
            Intent intent = new Intent("com.GaltaRen.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra(AudioCacheService.EXTRA_URI, uri);
            startService(intent);
        }
    }

    // Broadcast receiver used to get the notification that the downloader finished its job.
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // get the intent action, to see if the download was successful
            String action = intent.getAction();

            if ("com.GaltaRen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                // URIs not present in the current cache are ignored, for example after a load has
                // swapped in another cache.
                if ((uri != null) && (uri.length() > 0) && service.cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    service.cache.setStatus(uri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(uri, filePath);
                }
            }

            // was the download successful?
            if ("com.GaltaRen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the url we were downloading
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if ((uri != null) && (uri.length() > 0) && service.cache.hasItem(uri)) {
                    String filePath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    // The entry is marked cached before DOWNLOADED is set, so a listener reacting to
                    // the status change also sees the cached flag.
                    service.cache.setCached(uri, true);
                    // DOWNLOADED is set here, and READY only later, when a cached copy is found on a
                    // new request.
                    service.cache.setStatus(uri, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                    service.broadcastDownloaded(uri, filePath, autoPlay);
                }
            }
            else if ("com.GaltaRen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if ((uri != null) && (uri.length() > 0) && service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheState.CANCELLED);
                }
            }

            else if ("com.GaltaRen.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                // ERROR is set before any error broadcast, so listeners calling getStatus see it.
                if ((uri != null) && (uri.length() > 0) && service.cache.hasItem(uri)) {
                    service.cache.setStatus(uri, CacheState.ERROR);

                    String errorMsg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        service.broadcastErrorMessage(uri, errorMsg);
                    }
                    else {
                        service.broadcastError();
                    }

                }
            }

        }

    }

    // Broadcast receiver used to get the notification that the audio cache saver finished its job.
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent){
            // get the intent action to see if the service ended successfully
            String action = intent.getAction();

            // was the save successful?
            if ("com.GaltaRen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the save started last counts; a result for any other name leaves the saving
                // state unchanged.
                if ((filename != null) && filename.equals(service.savingFileName)) {
                    // send a completed message so the playlist can handle this file.
                    service.broadcastSaved(filename);
                    service.isSaving = false;
                    service.savingFileName = "";

                    // if there is a pending filename
                    if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                        // savingFileName is cleared first, so this load is not held up by a save still
                        // marked as running.
                        service.loadCache(service.pendingFileName); // load next requested cache
                        service.pendingFileName = "";   // clear pending filename
                    }

                }
            }
            else if ("com.GaltaRen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save still starts the pending load, so a cache switch is never left
                // waiting.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(service.savingFileName)) {
                    service.broadcastCancelled(filename);
                    service.isSaving = false;
                    service.savingFileName = "";

                    // if there is a pending filename
                    if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                        service.loadCache(service.pendingFileName); // load next requested cache
                        service.pendingFileName = "";   // clear pending filename
                    }
                }
            }

            else if ("com.GaltaRen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also starts the pending load; the switch goes ahead even though the
                // old cache may not have been written.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ((filename != null) && filename.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.isSaving = false;
                    service.savingFileName = "";

                    // if there is a pending filename
                    if ((service.pendingFileName != null) && (service.pendingFileName.length() > 0)) {
                        service.loadCache(service.pendingFileName); // load next requested cache
                        service.pendingFileName = "";   // clear pending filename
                    }
                }
            }

        }

    }

    // Broadcast receiver used to get the notification that the audio cache loader finished its job.
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent){
            // get the intent action, to see if the load was successful
            String action = intent.getAction();

            // was the cache-load successful?
            if ("com.GaltaRen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Only the result for the file being loaded is accepted; broadcasts for any other name
                // are ignored.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // is the file named the same as the file that is being loaded
                if (filename != null && filename.equals(service.loadingFileName)) {
                    // keep the cache file's name
                    service.cacheFileName = filename;
                    // swap cache for replacement from disk
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                    // if the newly loaded cache was still pending
                    if (filename.equals(service.pendingFileName)) {
                        // A load that completes a pending request clears it, so the saver receiver
                        // will not load it again.
                        service.pendingFileName = "";   // clear pending filename
                    }

                    //replace listener with our own
                    service.cache.setListener(new LoaderCacheListener(this));

                    // send a completed message so the playlist can handle this file.
                    service.broadcastLoaded(filename);

                    // The loading state is cleared only after the new cache and its listener are in
                    // place, so a LOADED listener sees the new cache.
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            }

            else if ("com.GaltaRen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel and error clear the loading state, but the current cache and cacheFileName
                // stay as they were.
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // is the file named the same as the file that is being loaded
                if ((filename != null) && filename.equals(service.loadingFileName)) {
                    service.broadcastCancelled(filename);
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.GaltaRen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // is the file named the same as the file that is being loaded
                if ((filename != null) && filename.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.isLoading = false;
                    service.loadingFileName = "";
                }
            }
        }

    }
}
