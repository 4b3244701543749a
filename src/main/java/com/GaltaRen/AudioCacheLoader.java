/*
 * Pairs with AudioCacheSaver: onHandleIntent runs on the IntentService worker thread, decodes the
 * named file through AudioCacheMap.readFrom, and answers with LOADED or ERROR, each carrying the
 * file name.
 */
package com.GaltaRen;

import android.content.Intent;
import android.app.IntentService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// reads a cache from a private file and broadcasts it with LOADED; a missing file loads as an empty cache
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			Intent error = new Intent("com.GaltaRen.AudioCacheLoader.broadcast.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			sendBroadcast(error);
			return;
		}
		Intent loaded = new Intent("com.GaltaRen.AudioCacheLoader.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// The map rides as a Parcelable, rebuilt by AudioCacheMap.CREATOR on the receiving side.
		loaded.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(loaded);
	}
}
