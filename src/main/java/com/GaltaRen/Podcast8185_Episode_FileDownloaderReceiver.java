/*
 * Receives FileDownloader broadcasts for the episode screen and, for the URI currently shown,
 * shows the download progress, its cancellation or its error. Progress sets the status text and
 * the download bar, while cancel and error hide the bar; each of the three ends by refreshing the
 * activity's menu items.
 */
package com.GaltaRen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

//--------------------------------------------------------------------------
//
//      CLASS FileDownloaderReceiver
//
//--------------------------------------------------------------------------

/*
 * CLASS: FileDownloaderReceiver
 */
public class Podcast8185_Episode_FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Used directly for its status helpers, its download progress bar and its current URI.
     */
    final Podcast8185_Episode activity;

    public Podcast8185_Episode_FileDownloaderReceiver(Podcast8185_Episode activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.GaltaRen.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri =
                intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(activity.getCurrentUri())) {

                final long progressBytes =
                    intent.getLongExtra("com.GaltaRen.extra.PROGRESS_BYTES", 0L);
                final long totalBytes =
                    intent.getLongExtra("com.GaltaRen.extra.TOTAL_BYTES", 0L);

                // A positive total gives "x of y" text and a progress bar; a total of 0, meaning
                // not known, shows only the bytes received so far.
                if (totalBytes > 0) {
                    activity.setStatusText(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same toProgressUnits conversion, so the
                    // ratio between progress and max is kept for the int-based ProgressBar.
                    int progress = FormatUtils.toProgressUnits(progressBytes);
                    int max = FormatUtils.toProgressUnits(totalBytes);
                    if (activity.downloadProgress == null) {
                        activity.downloadProgress =
                                (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    if (activity.downloadProgress != null) {
                        activity.downloadProgress.setMax(max);
                        activity.downloadProgress.setProgress(progress);
                        // The bar hides itself once progress reaches max.
                        activity.downloadProgress.setVisibility(progress <
                                max ?
                                        View.VISIBLE :
                                        View.GONE);
                    }
                } else {
                    activity.setStatusText(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // The menus are refreshed on each progress broadcast so that cancel appears while
                // the download runs.
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri =
                intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(activity.getCurrentUri())) {
                // A cancelled download shows CANCELLED and hides the bar, which is looked up
                // lazily like in the other receivers.
                activity.updateStatus(CacheState.CANCELLED);
                if (activity.downloadProgress == null) {
                    activity.downloadProgress =
                        (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateMenuItems();
            }
        } else if ("com.GaltaRen.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri =
                intent.getStringExtra("com.GaltaRen.extra.FROM_URI");
            if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(activity.getCurrentUri())) {
                final String message =
                    intent.getStringExtra("com.GaltaRen.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // A non-empty message is shown in the error_message format; otherwise the
                    // generic ERROR label is used, and the bar is then hidden.
                    activity.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    activity.updateStatus(CacheState.ERROR);
                }
                if (activity.downloadProgress == null) {
                    activity.downloadProgress =
                        (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateMenuItems();
            }
        }
    }
}
