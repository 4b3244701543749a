package com.GaltaRen;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a Playlist. Its URI is the key of the download cache.
 */
public class AudioItem implements Parcelable
{
	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	private String album;
	private String artist;
	private String year;
	private String preachers;
	private String series;
	private String published;
	/** Length in seconds, 0 when not known. */
	private int duration;

	/** A track with the given file, title, description and type. */
	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A track read back from its JSON form (see toJson). */
	AudioItem(JSONObject json) throws JSONException {
		this(json.getString("uri"), json.optString("title", null), json.optString("description", null),
		     TrackType.valueOf(json.getString("type")));
		album = json.optString("album", null);
		artist = json.optString("artist", null);
		year = json.optString("year", null);
		preachers = json.optString("preachers", null);
		series = json.optString("series", null);
		published = json.optString("published", null);
		duration = json.optInt("duration", 0);
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		type = TrackType.valueOf(in.readString());
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		preachers = in.readString();
		series = in.readString();
		published = in.readString();
		duration = in.readInt();
	}

	/** The JSON form that PlaylistStore saves. */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uri", uri);
		json.putOpt("title", title);
		json.putOpt("description", description);
		json.put("type", type.name());
		json.putOpt("album", album);
		json.putOpt("artist", artist);
		json.putOpt("year", year);
		json.putOpt("preachers", preachers);
		json.putOpt("series", series);
		json.putOpt("published", published);
		json.put("duration", duration);
		return json;
	}

	/** The track's file or stream address. */
	public String getUri() { return uri; }
	/** The track's title. */
	public String getTitle() { return title; }
	/** The track's description. */
	public String getDescription() { return description; }
	/** The kind of track. */
	public TrackType getType() { return type; }
	/** Album, or null. */
	public String getAlbum() { return album; }
	/** Artist, or null. */
	public String getArtist() { return artist; }
	/** Year, or null. */
	public String getYear() { return year; }
	/** Speakers, or null. */
	public String getPreachers() { return preachers; }
	/** Series, or null. */
	public String getSeries() { return series; }
	/** Publication date as written in the feed (see DateParser), or null. */
	public String getPublished() { return published; }
	/** Length in seconds, 0 when not known. */
	public int getDuration() { return duration; }

	/** True for a stream with no end. */
	public boolean isLiveStream() { return type.isLiveStream(); }
	/** True for a track fetched over the network. */
	public boolean isRemote() { return type.isRemote(); }
	/** True for a file on the device. */
	public boolean isLocalFile() { return type == TrackType.LOCAL_FILE; }
	/** True for a raw resource of the app. */
	public boolean isResource() { return type == TrackType.RESOURCE; }
	/** True for a file in the app's assets. */
	public boolean isAsset() { return type == TrackType.ASSET; }
	/** True when the track is on the device already (file, resource or asset). */
	public boolean isStoredLocally() { return !type.isRemote(); }
	/** True when the track can be saved to the download cache: remote and not a live stream. */
	public boolean isDownloadable() { return type == TrackType.AUDIO; }

	/** True when other is the same track: same URI, title and type. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && uri.equals(other.uri) && (type == other.type)
		    && ((title == null) ? (other.title == null) : title.equals(other.title));
	}

	/** True when both are null or both are the same track (see isSameAs). */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(preachers);
		dest.writeString(series);
		dest.writeString(published);
		dest.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
