/*
 * The writing half of AudioCacheLoader: the map arrives as a parcelled extra and writeTo lays it
 * out in the order readFrom expects.
 */
package com.GaltaRen;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// writes the cache it is given to a private file, then broadcasts SAVED or ERROR with the file name
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "com.GaltaRen.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// SAVED holds unless an IOException occurs; the broadcast below goes out in both
			// cases.
			action = "com.GaltaRen.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
