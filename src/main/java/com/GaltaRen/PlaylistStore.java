package com.GaltaRen;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A playlist saved as JSON in the app's files, with the time it was saved:
 * {"timestamp": milliseconds, "playlist": {...}}. state says how the last load or save went;
 * setting it to CANCELLED (from another thread) stops a load.
 */
public class PlaylistStore
{
	/** When the playlist was saved, in System.currentTimeMillis() terms. */
	volatile long timestamp;
	volatile TaskState state = TaskState.PENDING;
	/** The playlist to save, or the one loaded. */
	volatile Playlist playlist;

	/** An empty store, to load into. */
	public PlaylistStore() {
	}

	/** A store holding value, to save. */
	public PlaylistStore(Playlist value) {
		playlist = value;
	}

	/** True once the load was cancelled. */
	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Reads the file name from the app's files. A missing file throws FileNotFoundException, a
	 * failed read IOException; content that is not a saved playlist leaves state ERROR.
	 */
	public void load(Context context, String name) throws IOException {
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream input = context.openFileInput(name);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((state != TaskState.CANCELLED) && ((count = input.read(buffer)) != -1))
				bytes.write(buffer, 0, count);
		} finally {
			input.close();
		}
		if (state == TaskState.CANCELLED)
			return;
		try {
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			Playlist loaded = Playlist.fromJson(json.getJSONObject("playlist"));
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			state = TaskState.DONE;
		} catch (JSONException | IllegalArgumentException e) {
			state = TaskState.ERROR;
		}
	}

	/** Writes the playlist as UTF-8 JSON, stamped with the current time. */
	public void save(DataOutputStream output) throws IOException {
		try {
			JSONObject json = new JSONObject();
			timestamp = System.currentTimeMillis();
			json.put("timestamp", timestamp);
			json.put("playlist", playlist.toJson());
			output.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
