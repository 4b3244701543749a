package com.GaltaRen;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for playback times and download sizes.
 */
public final class FormatUtils {

	private FormatUtils() {
	}

	/**
	 * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatMillis(long millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatSeconds(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}

	/**
	 * Fills a format with two sizes ("%1$s of %2$s").
	 */
	public static String formatByteProgress(Context context, long bytes, long total, String format) {
		return String.format(format,
				Formatter.formatFileSize(context, bytes),
				Formatter.formatFileSize(context, total));
	}

	/**
	 * Fills a format with one size ("%1$s").
	 */
	public static String formatByteCount(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Bytes as whole KiB, so that sizes past 2 GB still fit a ProgressBar's int.
	 */
	public static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
