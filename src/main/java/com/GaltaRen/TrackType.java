package com.GaltaRen;

/**
 * Kind of a playlist track, named in the R.array.Podcast8185_track_types entries.
 */
public enum TrackType
{
	/** An audio file on a web server, streamed or downloaded. */
	AUDIO,
	/** A web stream with no end; it can't be downloaded. */
	LIVE_STREAM,
	/** A file on the device. */
	LOCAL_FILE,
	/** A raw resource of the app. */
	RESOURCE,
	/** A file in the app's assets. */
	ASSET;

	/** True for a stream with no end. */
	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	/** True for a track fetched over the network. */
	public boolean isRemote() {
		return (this == AUDIO) || (this == LIVE_STREAM);
	}

	/** The type named by an array entry, in any case; an unknown name throws IllegalArgumentException. */
	public static TrackType fromName(String name) {
		return valueOf(name.trim().toUpperCase(java.util.Locale.US));
	}
}
