package com.GaltaRen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background for the track info dialog and hands
 * it to a callback: title, album, artist, year and the stream's name, each
 * null when unknown; null as a whole when nothing could be read.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, String[]> {
	/**
	 * The dialog ids of the episode list's track info and progress dialogs.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_DOWNLOADING_TRACK = 3;

	public interface Callback {
		void onTrackInfo(String[] info);
	}

	private final Callback callback;

	TrackInfoTask(final Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the tags of the retriever's data source and releases it.
	 */
	static String[] readTags(final MediaMetadataRetriever retriever) {
		final String[] info = new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				null };
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Ends the progress dialog and shows the track info dialog with the info
	 * read, or the item's own values where none was read.
	 */
	static void showTrackInfo(final Podcast8185 activity,
			final AudioItem audioItem, String[] info) {
		if (info == null) {
			info = new String[5];
		}
		activity.loadTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(DIALOG_DOWNLOADING_TRACK);
		activity.trackInfoTitle = info[0] != null ? info[0] : audioItem.getTitle();
		activity.trackInfoAlbum = info[1] != null ? info[1] : audioItem.getAlbum();
		activity.trackInfoArtist = info[2] != null ? info[2] : audioItem.getArtist();
		activity.trackInfoYear = info[3] != null ? info[3] : audioItem.getYear();
		activity.trackInfoShoutcast = info[4];
		activity.trackInfoDescription = audioItem.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(DIALOG_SHOW_TRACK_INFO);
	}

	@Override
	protected void onPostExecute(final String[] info) {
		callback.onTrackInfo(info);
	}
}
