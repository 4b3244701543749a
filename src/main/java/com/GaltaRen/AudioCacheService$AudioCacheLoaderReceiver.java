package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver used to get the notification that the audio cache loader finished its job.
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
