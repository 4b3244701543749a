/*
 * Reads an asset's tags in doInBackground: the descriptor in params[0] feeds a
 * MediaMetadataRetriever, whose tags the inherited readTags returns as the result.
 */
package com.GaltaRen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets.
 */
public class AssetTrackLoader extends TrackInfoTask {
	public AssetTrackLoader(final AssetLoadCallback callback) {
		super(callback);
	}

	@Override
	protected String[] doInBackground(final Object... params) {
		final AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length select the asset's bytes inside the shared package file; a
			// RuntimeException here yields a null result.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readTags(retriever);
	}
}
