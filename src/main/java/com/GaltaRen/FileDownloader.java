/*
 * A background service that downloads one URL per intent to a file and reports each step through
 * broadcasts carrying the com.GaltaRen.extra values. onHandleIntent, on the worker thread, reads
 * the request and calls downloadFile, which holds a Wi-Fi lock, announces the start, opens the
 * connection through HttpDownloader and saves the body with a DownloadListener. onStartCommand
 * runs on the main thread and can set the volatile cancelled flag and the listener's flag; the
 * worker checks cancelled only after downloadFile returns. onDestroy sets the same flags.
 */
package com.GaltaRen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
	 */
	private volatile String currentUrl;
	private volatile boolean cancelled;

	DownloadListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * The return value will be null if the download fails.
	 * If the target file already exists and overwrite is false the return value will be the target file.
	 */
	private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
	{
		if (fromUrl == null || toPath == null) return null;

		File downloadFile = new File(toPath);
		if (downloadFile.isDirectory()) 
		{
			String filename = URLUtil.guessFileName(fromUrl, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			downloadFile = new File(downloadFile, filename);
		}

		// An existing file is returned untouched with no DOWNLOADING broadcast, yet onHandleIntent
		// still sends DOWNLOADED for it.
		if (!overwrite && downloadFile.exists()) return downloadFile;
		
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
		try 
		{
			if (wifiLock != null)
			{
				// Without reference counting, the single release in finally undoes the acquire; if
				// acquiring is unsupported, the error is logged and the download goes on without
				// the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			String fullTargetPath = downloadFile.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction("com.GaltaRen.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.GaltaRen.extra.FROM_URI", fromUrl);
			intent.putExtra("com.GaltaRen.extra.TO_PATH", fullTargetPath);
			sendBroadcast(intent);

			progressListener = new DownloadListener(this, fromUrl);
			if (fromUrl == null) throw new IllegalArgumentException("spec cannot be null");
			// A null connection skips saving, but downloadFile still returns the target file.
			HttpURLConnection connection = HttpDownloader.openConnection(fromUrl, acceptHeader, null, 30000, 60000);
			if (connection != null)
			{
				if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes))
				{
					connection.disconnect();
					// A rejected content type becomes an IOException, so it shares the error
					// broadcast and null result below.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.saveToFile(connection, downloadFile, progressListener);
			}
		}
		catch (IOException e) 
		{
			// Only IOExceptions become an ERROR broadcast and a null result; the
			// IllegalArgumentException for an unguessable filename passes out of this method.
			e.printStackTrace();
			broadcastError(fromUrl, e.getMessage());
			downloadFile = null;
		}
		finally
		{
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}
		
		return downloadFile;
	}

	private void broadcastCancelled(String fromUrl)
	{
		Intent intent = new Intent();
		intent.setAction("com.GaltaRen.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.GaltaRen.extra.FROM_URI", fromUrl);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUrl, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.GaltaRen.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GaltaRen.extra.FROM_URI", fromUrl);
		intent.putExtra("com.GaltaRen.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Package-visible and final so other classes in this package can send PROGRESS broadcasts for
	 * a URL; both byte counts are passed through as given.
	 */
	final void broadcastProgress(String fromUrl, long progressBytes, long totalBytes)
	{
		Intent intent = new Intent();
		intent.setAction("com.GaltaRen.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.GaltaRen.extra.FROM_URI", fromUrl);
		intent.putExtra("com.GaltaRen.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.GaltaRen.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}

	@Override 
	public void onDestroy() 
	{
		// Stopping the service flags cancellation for the worker thread and for the current
		// listener.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Called on a worker thread to do main part of the downloading work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A cancel request was handled in onStartCommand; it is no download.
		if ("com.GaltaRen.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		currentUrl = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.GaltaRen.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.GaltaRen.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.GaltaRen.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing extras fall back as follows: overwrite defaults to true, while the accept header
		// and MIME list may be null.
		boolean overwrite = intent.getBooleanExtra("com.GaltaRen.extra.OVERWRITE", true);

		// A missing URL or path is reported as an error without attempting a download, and the
		// error broadcast may then carry a null URL.
		if (currentUrl == null || toPath == null) broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
		else
		{
			File file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation takes precedence over success; a null file without cancellation sends
			// nothing more here, because downloadFile already broadcast the error.
			if (cancelled) broadcastCancelled(currentUrl);
			else if (file != null) 
			{
				// Notify the client that download is complete and pass on the parameters
				boolean autoplay = intent.getBooleanExtra("com.GaltaRen.extra.AUTOPLAY", false);
				String filePath = file.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.GaltaRen.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.GaltaRen.extra.FROM_URI", currentUrl);
				broadcastIntent.putExtra("com.GaltaRen.extra.TO_PATH", filePath);
				broadcastIntent.putExtra("com.GaltaRen.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// See if this is a cancellation
			String action = intent.getAction();
			if (action != null && action.equals("com.GaltaRen.FileDownloader.action.CANCEL"))
			{
				// A cancel without a URI stops whatever is downloading, one with a URI must match
				// the current URL, and an empty URI matches nothing.
				String uri = intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
				// If a URI has been specified then make sure it's the same one that's currently downloading.
				if (uri == null || (uri.length() > 0 && uri.equals(currentUrl)))
				{
					// Mark this as cancelled.  The main worker thread will check for cancellation when it
					// completes the download.
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					// This CANCELLED broadcast goes out right away; the worker sends another when
					// downloadFile returns with cancelled set.
					broadcastCancelled(currentUrl);
					// Stop the service.
					stopSelf();
				}
			}
		}
		// Every intent, cancel requests included, still goes to IntentService, which queues it for
		// onHandleIntent; that is why onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent,flags,startId);
	}
}
