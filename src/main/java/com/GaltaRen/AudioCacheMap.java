/*
 * Keeps a CacheItem per URI behind synchronized accessors: readers go through getCacheItem, which
 * answers an unknown URI with CacheItem.empty() and adds nothing, while setters go through item(),
 * which adds the entry. Only status changes reach the listener. writeTo and readFrom give the file
 * form used by AudioCacheSaver and AudioCacheLoader, and writeToParcel with CREATOR the form
 * carried in intents, so each pair must keep one field order.
 */
package com.GaltaRen;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

// the audio cache: one item per URI, files under one cache directory on external storage
public class AudioCacheMap implements PlaylistDataSource, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order is kept, so both writers emit URIs in the order they were first written and
	 * the readers restore it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Neither serial form stores the path; every instance, read-back ones included, derives it
	 * anew in the constructor.
	 */
	private final String cachePath;
	private CacheListener listener;

	public AudioCacheMap() {
		cachePath = new File(Environment.getExternalStorageDirectory(), "Android/data/com.GaltaRen/cache/audio").getAbsolutePath();
	}

	// the item of a URI, created when it is first written
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// hasItem, not this result, tells a missing URI from a stored one.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public CacheState getStatus(String uri) {
		return getCacheItem(uri).status;
	}

	@Override
	public String getCachePath() {
		return cachePath;
	}

	@Override
	public boolean isInCache(String uri) {
		return getCacheItem(uri).cached;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public String getFilePath(String uri) {
		return getCacheItem(uri).filePath;
	}

	@Override
	public int getProgress(String uri) {
		return getCacheItem(uri).progress;
	}

	@Override
	public void setListener(CacheListener cacheListener) {
		listener = cacheListener;
	}

	@Override
	public synchronized void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	@Override
	public synchronized void setFilePath(String uri, String path) {
		// writeTo stores the path with writeUTF, which throws NullPointerException on null, hence
		// the empty string.
		item(uri).filePath = (path != null) ? path : "";
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		boolean changed;
		// The comparison and the store share one lock, and the listener runs after it is released;
		// setting DOWNLOADING twice notifies once.
		synchronized (this) {
			CacheItem item = item(uri);
			changed = item.status != status;
			item.status = status;
		}
		// The listener field is read once, so a setListener(null) after the check cannot lead to a
		// call on null.
		CacheListener cacheListener = listener;
		if (changed && (cacheListener != null)) {
			cacheListener.onStatusChanged(uri, status);
		}
	}

	@Override
	public String generateFilePath(String uri) {
		return new File(cachePath, getFileName(uri)).getAbsolutePath();
	}

	// one name per URI: the URI's MD5 digest, with the extension of its file
	@Override
	public String getFileName(String uri) {
		String name;
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
				// %02x on a Byte prints its unsigned value in two digits: -1 gives ff and 10 gives
				// 0a, so every name is 32 hex characters.
				hex.append(String.format("%02x", b));
			}
			name = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		// A URI with no extension gives an empty string here and the name stays bare.
		return ((extension != null) && (extension.length() > 0)) ? name + "." + extension : name;
	}

	// STORAGE ----------------------------------------------------------------------------------

	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Statuses are stored by name, so a renamed CacheState constant makes readFrom fail in
			// valueOf.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.status = CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			// a status that told what ran when the cache was saved: nothing runs after a restart
			if (EnumSet.of(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.PLAYING, CacheState.STREAMING,
					CacheState.PAUSED).contains(item.status)) {
				// For example a saved DOWNLOADING item with cached true comes back DOWNLOADED, and
				// a PAUSED one with cached false comes back NONE.
				item.status = item.cached ? CacheState.DOWNLOADED : CacheState.NONE;
			}
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}

	// PARCELABLE -------------------------------------------------------------------------------

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			// The boolean travels as 1 or 0; any non-zero int reads back as true.
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			// Reads in writeToParcel's order and, unlike readFrom, resets no status, so a map sent
			// to AudioCacheSaver keeps its running statuses until the next load.
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem();
				String uri = source.readString();
				item.status = CacheState.valueOf(source.readString());
				item.cached = source.readInt() != 0;
				item.filePath = source.readString();
				item.progress = source.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
