/*
 * Opens the first parameter, cast to a String, as the retriever's data source in the background,
 * and builds the result with readTags.
 */
package com.GaltaRen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URI.
 */
public class FileTrackLoader extends TrackInfoTask {
	public FileTrackLoader(final AssetLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(final Object... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// A source the retriever cannot open yields null, not tags.
		try {
			retriever.setDataSource((String) params[0],
					new HashMap<String, String>());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		return readTags(retriever);
	}
}
