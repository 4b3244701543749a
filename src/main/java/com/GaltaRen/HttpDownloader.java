package com.GaltaRen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

// HTTP GET of a file into local storage
public class HttpDownloader {

	// opens a connection and reads the answer's status; an HTTP error answer throws
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection urlConnection = new URL(url).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	// true when the answer's media type is one of the given ones
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		return unacceptableMimeTypes.contains(mimeType);
	}

	// copies the answer's body into the file; a failed or cancelled copy leaves no file behind
	public static void saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		long total = Math.max(connection.getContentLength(), 0);
		long done = 0;
		boolean complete = false;
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!listener.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					listener.onProgress(done, total, false);
				}
				complete = !listener.cancelled;
			} finally {
				out.close();
				in.close();
			}
			if (complete) {
				listener.onProgress(done, total, true);
			}
		} finally {
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
