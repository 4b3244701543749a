package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver used to get the notification that the audio cache saver finished its job.
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
