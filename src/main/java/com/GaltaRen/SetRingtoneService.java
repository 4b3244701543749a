/*
 * Each request runs on the IntentService worker thread. The audio is read from the assets (under
 * the optional folder), from the network or from a local path, and is copied into the app's
 * external files folder for the chosen type. The copy is then registered and set as the default
 * sound. Any IOException along the way turns the reply into ERROR. The reply carries only its
 * action and the default category, with no extras.
 */
package com.GaltaRen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode's audio into the app's ringtone, notification or alarm
 * folder, adds it to the media store and makes it the default sound of that
 * kind. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem audioItem = intent
				.getParcelableExtra("com.GaltaRen.SetRingtoneService.AUDIO_ITEM");
		final String folder = intent
				.getStringExtra("com.GaltaRen.SetRingtoneService.AUDIO_FOLDER");
		// A missing type defaults to a ringtone. Any value other than alarm or notification also
		// goes to the ringtones folder below.
		final int type = intent.getIntExtra(
				"com.GaltaRen.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);

		String action = "com.GaltaRen.SetRingtoneService.RINGTONE_SET";
		try {
			final String uri = audioItem.getUri();
			final InputStream in;
			// Example: an asset item with uri "a.mp3" and folder "sounds" opens "sounds/a.mp3";
			// with an empty or absent folder it opens "a.mp3".
			if (audioItem.isAsset()) {
				in = getAssets().open(
						folder != null && folder.length() > 0 ? folder + "/"
								+ uri : uri);
			} else if (audioItem.isRemote()) {
				in = new URL(uri).openStream();
			} else {
				in = new FileInputStream(uri);
			}
			final String directory;
			if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else {
				directory = Environment.DIRECTORY_RINGTONES;
			}
			final File dir = getExternalFilesDir(directory);
			dir.mkdirs();
			// Only the last path segment of the URI names the copy, so an earlier copy with the
			// same name is overwritten.
			final File file = new File(dir, new File(uri).getName());
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Both streams are closed whether the copy finishes or throws.
				out.close();
				in.close();
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, audioItem.getTitle());
			// For a ringtone, notification or alarm type, exactly one of the three flags is true,
			// and it matches the default set below.
			values.put(MediaStore.Audio.Media.IS_RINGTONE,
					type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
					type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM,
					type == RingtoneManager.TYPE_ALARM);
			final Uri contentUri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file
							.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.GaltaRen.SetRingtoneService.ERROR";
		}
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
