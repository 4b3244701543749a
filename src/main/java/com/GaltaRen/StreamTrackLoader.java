/*
 * Fetches the headers of the stream URL given as the first parameter. Its icy-name goes in the
 * fifth, stream-name slot, with the other four null; an IOException gives null.
 */
package com.GaltaRen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the name a live stream gives itself in its icy-name header.
 */
public class StreamTrackLoader extends TrackInfoTask {
	public StreamTrackLoader(final StreamLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(final Object... params) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(
					(String) params[0]).openConnection();
			// Set before getHeaderField, which opens the connection; request headers can't change
			// once it is open.
			connection.setRequestProperty("Icy-MetaData", "1");
			final String name = connection.getHeaderField("icy-name");
			connection.disconnect();
			return new String[] { null, null, null, null, name };
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
