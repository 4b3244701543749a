package com.GaltaRen;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of AudioItems with the current track, the repeat, shuffle and playback state.
 * Its id is the path it was built from; two playlists with the same id have the same source.
 */
public class Playlist implements Parcelable
{
	private String id;
	private String[] sections;
	private String title;
	private String description;
	private String author;
	private String imageUrl;
	private PlaylistSource source;
	private String itemActivity;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private int currentIndex = -1;
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	/** A playlist with the given id, path sections and items; PlaylistBuilder fills the rest. */
	Playlist(String id, String[] sections, List<AudioItem> items) {
		this.id = id;
		this.sections = sections;
		this.items.addAll(items);
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/** A copy of the playlist that a loaded PlaylistStore read (the context is not needed). */
	public Playlist(PlaylistStore store, Context context) {
		Playlist loaded = store.playlist;
		id = loaded.id;
		sections = loaded.sections;
		title = loaded.title;
		description = loaded.description;
		author = loaded.author;
		imageUrl = loaded.imageUrl;
		source = loaded.source;
		itemActivity = loaded.itemActivity;
		repeatMode = loaded.repeatMode;
		shuffleMode = loaded.shuffleMode;
		playbackState = loaded.playbackState;
		currentIndex = loaded.currentIndex;
		items.addAll(loaded.items);
	}

	/** The playlist in its JSON form (see toJson). */
	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray jsonSections = json.getJSONArray("sections");
		String[] sections = new String[jsonSections.length()];
		for (int i = 0; i < sections.length; i++)
			sections[i] = jsonSections.getString(i);
		JSONArray jsonItems = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < jsonItems.length(); i++)
			items.add(new AudioItem(jsonItems.getJSONObject(i)));
		Playlist result = new Playlist(json.getString("id"), sections, items);
		result.title = json.optString("title", null);
		result.description = json.optString("description", null);
		result.author = json.optString("author", null);
		result.imageUrl = json.optString("imageUrl", null);
		result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
		result.itemActivity = json.optString("itemActivity", null);
		result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		result.setCurrentIndex(json.getInt("currentIndex"));
		return result;
	}

	private Playlist(Parcel in) {
		id = in.readString();
		sections = in.createStringArray();
		title = in.readString();
		description = in.readString();
		author = in.readString();
		imageUrl = in.readString();
		String sourceName = in.readString();
		source = (sourceName != null) ? PlaylistSource.valueOf(sourceName) : null;
		itemActivity = in.readString();
		repeatMode = RepeatMode.valueOf(in.readString());
		shuffleMode = ShuffleMode.valueOf(in.readString());
		playbackState = PlaybackState.valueOf(in.readString());
		currentIndex = in.readInt();
		in.readTypedList(items, AudioItem.CREATOR);
	}

	/** The JSON form that PlaylistStore saves (the playback state is not saved). */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("sections", new JSONArray(Arrays.asList(sections)));
		json.putOpt("title", title);
		json.putOpt("description", description);
		json.putOpt("author", author);
		json.putOpt("imageUrl", imageUrl);
		if (source != null)
			json.put("source", source.name());
		json.putOpt("itemActivity", itemActivity);
		json.put("repeatMode", repeatMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("currentIndex", currentIndex);
		JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items)
			jsonItems.put(item.toJson());
		json.put("items", jsonItems);
		return json;
	}

	/** True when the app has tracks in R.array.Podcast8185_track_files to expand. */
	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Podcast8185_track_files).length > 0;
	}

	/** Nothing to prepare: isSameAs and hasSameSource compare the playlists as they are. */
	public static void prepareComparison() {
	}

	/** The path the playlist was built from. */
	public String getId() { return id; }
	/** The parts of the path, split at "/". */
	public String[] getSections() { return sections; }
	/** The folder of the path (all but its last section), where its asset tracks are. */
	public String getFolder() {
		int slash = id.lastIndexOf('/');
		return (slash >= 0) ? id.substring(0, slash) : "";
	}
	/** Title, or null. */
	public String getTitle() { return title; }
	/** Description, or null. */
	public String getDescription() { return description; }
	/** Author, or null. */
	public String getAuthor() { return author; }
	/** Image address, or null. */
	public String getImageUrl() { return imageUrl; }

	void setTitle(String value) { title = value; }
	void setDescription(String value) { description = value; }
	void setAuthor(String value) { author = value; }
	void setImageUrl(String value) { imageUrl = value; }
	void setSource(PlaylistSource value) { source = value; }
	void setItemActivity(String value) { itemActivity = value; }

	/** The repeat mode that getNextIndex and getPreviousIndex follow. */
	public RepeatMode getRepeatMode() { return repeatMode; }
	/** Sets the repeat mode. */
	public void setRepeatMode(RepeatMode value) { repeatMode = value; }
	/** The shuffle mode (kept, not applied: play is always in order). */
	public ShuffleMode getShuffleMode() { return shuffleMode; }
	/** Sets the shuffle mode. */
	public void setShuffleMode(ShuffleMode value) { shuffleMode = value; }
	/** The player's state for this playlist. */
	public PlaybackState getPlaybackState() { return playbackState; }
	/** Sets the player's state for this playlist. */
	public void setPlaybackState(PlaybackState value) { playbackState = value; }

	/** Number of tracks. */
	public int size() { return items.size(); }
	/** True when index names a track. */
	public boolean isValidIndex(int index) { return (index >= 0) && (index < items.size()); }
	/** The track at index, or null when the index names none. */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	/** The URI (the cache's file name) of the track at index, or null. */
	public String getFileName(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	/** Index of the current track, -1 when there is none. */
	public int getCurrentIndex() { return currentIndex; }
	/** Makes index the current track; an index naming no track makes it -1. */
	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }
	/** True when index is the current track's. */
	public boolean isCurrentIndex(int index) { return (index != -1) && (index == currentIndex); }
	/** The current track, or null. */
	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	/** Index of the first track that isSameAs item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	/** Index of the first track with this URI, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getUri().equals(uri))
				return i;
		return -1;
	}

	/**
	 * The track after the current one, or -1 for none. At the end, OFF gives -1 and ALL_TRACKS the
	 * first; ONE_TRACK gives the current track again when a track ends (AUTOMATIC) and moves on
	 * like OFF for the user's next button (MANUAL). With no current track the first is next.
	 */
	public int getNextIndex(AdvanceMode mode) {
		if (items.isEmpty())
			return -1;
		if ((repeatMode == RepeatMode.ONE_TRACK) && (mode == AdvanceMode.AUTOMATIC) && (currentIndex != -1))
			return currentIndex;
		if (currentIndex + 1 < items.size())
			return currentIndex + 1;
		return (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
	}

	/**
	 * The track before the current one, or -1 for none. At the first track (or with none) OFF and
	 * ONE_TRACK give -1 and ALL_TRACKS the last.
	 */
	public int getPreviousIndex() {
		if (items.isEmpty())
			return -1;
		if (currentIndex > 0)
			return currentIndex - 1;
		return (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : -1;
	}

	/** Makes getNextIndex(mode) current; returns false, changing nothing, when there is none. */
	public boolean moveToNext(AdvanceMode mode) {
		int next = getNextIndex(mode);
		if (next == -1)
			return false;
		currentIndex = next;
		return true;
	}

	/** Makes getPreviousIndex() current; returns false, changing nothing, when there is none. */
	public boolean moveToPrevious() {
		int previous = getPreviousIndex();
		if (previous == -1)
			return false;
		currentIndex = previous;
		return true;
	}

	/** True when other was built from the same path (its items may differ); false for null. */
	public boolean hasSameSource(Playlist other) {
		return (other != null) && id.equals(other.id);
	}

	/** True when other is a Playlist from the same source with the same tracks in the same order. */
	public boolean isSameAs(Object other) {
		if (!(other instanceof Playlist) || !hasSameSource((Playlist) other))
			return false;
		List<AudioItem> otherItems = ((Playlist) other).items;
		if (otherItems.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(otherItems.get(i)))
				return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeStringArray(sections);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(imageUrl);
		dest.writeString((source != null) ? source.name() : null);
		dest.writeString(itemActivity);
		dest.writeString(repeatMode.name());
		dest.writeString(shuffleMode.name());
		dest.writeString(playbackState.name());
		dest.writeInt(currentIndex);
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		public Playlist createFromParcel(Parcel in) {
			return new Playlist(in);
		}

		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};
}
