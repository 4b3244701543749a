package com.GaltaRen;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Hands a download link of the web screen to FileDownloader, which saves it in the public
 * downloads folder under a name taken from the URL.
 */
public class DownloadHandler implements android.webkit.DownloadListener
{
	private final Context context;

	public DownloadHandler(Context context)
	{
		this.context = context;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();

		Intent intent = new Intent(context, FileDownloader.class);
		intent.putExtra("com.GaltaRen.extra.FROM_URI", url);
		intent.putExtra("com.GaltaRen.extra.TO_PATH", folder.getAbsolutePath());
		context.startService(intent);
	}
}
