package com.GaltaRen;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. From a Context: setPath and the other setters, then build() gives the
 * playlist with no tracks yet, which the playlist manager expands. From (id, sections): the
 * manager's expansion, expand(files, titles, descriptions, types) adding one track per entry.
 * cancel() (from another thread) stops an expansion; state tells pending, running, done or
 * cancelled.
 */
public class PlaylistBuilder
{
	private Context context;
	private String id;
	private String[] sections;
	private String title;
	private String description;
	private String author;
	private String imageUrl;
	private PlaylistSource source;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String itemActivity;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile TaskState state = TaskState.PENDING;

	/** A builder for a playlist with no tracks; its title is the app's name. */
	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	/** A builder expanding the tracks of the playlist with this id and path sections. */
	public PlaylistBuilder(String id, String[] sections) {
		this.id = id;
		this.sections = sections;
	}

	/** Sets the path; it is the playlist's id and its "/"-separated parts are the sections. */
	public PlaylistBuilder setPath(String path) {
		id = path;
		sections = path.split("/");
		return this;
	}

	/** Sets the context whose app name becomes the title. */
	public PlaylistBuilder setContext(Context value) { context = value; return this; }
	/** Sets where the playlist comes from. */
	public PlaylistBuilder setSource(PlaylistSource value) { source = value; return this; }
	/** Sets the shuffle mode. */
	public PlaylistBuilder setShuffleMode(ShuffleMode value) { shuffleMode = value; return this; }
	/** Sets the repeat mode. */
	public PlaylistBuilder setRepeatMode(RepeatMode value) { repeatMode = value; return this; }
	/** Sets the class name of the activity that shows one item. */
	public PlaylistBuilder setItemActivity(String value) { itemActivity = value; return this; }
	/** Sets the title. */
	public PlaylistBuilder setTitle(String value) { title = value; return this; }
	/** Sets the description. */
	public PlaylistBuilder setDescription(String value) { description = value; return this; }
	/** Sets the author. */
	public PlaylistBuilder setAuthor(String value) { author = value; return this; }
	/** Sets the image address. */
	public PlaylistBuilder setImageUrl(String value) { imageUrl = value; return this; }

	/**
	 * Adds a track for each file, with the title, description and type (a TrackType name) at the
	 * same index; a missing title or description is left null. Stops early once cancelled.
	 */
	public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
		if (state == TaskState.PENDING)
			state = TaskState.RUNNING;
		for (int i = 0; (i < files.length) && (state != TaskState.CANCELLED); i++) {
			items.add(new AudioItem(files[i],
			                        (i < titles.length) ? titles[i] : null,
			                        (i < descriptions.length) ? descriptions[i] : null,
			                        TrackType.fromName(types[i])));
		}
		return this;
	}

	/** The playlist built so far; ends the task unless it was cancelled. */
	public Playlist build() {
		Playlist result = new Playlist(id, sections, items);
		if ((title == null) && (context != null))
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		result.setTitle(title);
		result.setDescription(description);
		result.setAuthor(author);
		result.setImageUrl(imageUrl);
		result.setSource(source);
		result.setShuffleMode(shuffleMode);
		result.setRepeatMode(repeatMode);
		result.setItemActivity(itemActivity);
		if (state != TaskState.CANCELLED)
			state = TaskState.DONE;
		return result;
	}

	/** Stops the expansion; a build after it still returns what was added. */
	public void cancel() { state = TaskState.CANCELLED; }
	/** True before expand starts. */
	public boolean isPending() { return state == TaskState.PENDING; }
	/** True while expanding. */
	public boolean isRunning() { return state == TaskState.RUNNING; }
	/** True once cancelled. */
	public boolean isCancelled() { return state == TaskState.CANCELLED; }
}
