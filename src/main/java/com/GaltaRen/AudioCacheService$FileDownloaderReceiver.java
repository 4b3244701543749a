package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver used to get the notification that the downloader finished its job.
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
