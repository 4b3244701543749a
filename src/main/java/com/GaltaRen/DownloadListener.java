package com.GaltaRen;

import android.os.SystemClock;

// reports a download's progress through its FileDownloader; setting cancelled stops the copy
public class DownloadListener {
	private final FileDownloader downloader;
	private final String url;
	volatile boolean cancelled;
	private long lastReport;
	private long reportedBytes = -1;

	public DownloadListener(FileDownloader downloader, String url) {
		this.downloader = downloader;
		this.url = url;
	}

	// broadcast the first chunk, then at most twice a second, and always once the whole file has arrived
	void onProgress(long progressBytes, long totalBytes, boolean finished) {
		long now = SystemClock.uptimeMillis();
		if (finished ? (progressBytes != reportedBytes) : (reportedBytes < 0 || now - lastReport >= 500)) {
			lastReport = now;
			reportedBytes = progressBytes;
			downloader.broadcastProgress(url, progressBytes, totalBytes);
		}
	}
}
