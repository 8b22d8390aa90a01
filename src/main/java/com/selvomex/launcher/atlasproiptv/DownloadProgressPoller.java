/*
 * Runs on the background thread started by MainActivity.downloadApk and queries DownloadManager
 * for downloadId over and over. Each pass posts a progress or status/error update to the UI
 * thread, and the loop ends once the download succeeds or fails. It shares errorMessage,
 * statusMessage and downloadComplete with the activity, through isDownloadOk.
 */
package com.selvomex.launcher.atlasproiptv;

import android.app.DownloadManager;
import android.database.Cursor;

class DownloadProgressPoller implements Runnable {

    final MainActivity activity;

    DownloadProgressPoller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.errorMessage = "";
        boolean loop = true;
        while (loop) {
            // statusMessage is cleared every pass, so an earlier pause stops blocking progress
            // once the download resumes; errorMessage is cleared only once, before the loop.
            activity.statusMessage = "";
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(activity.downloadId);
            Cursor c = activity.downloadManager.query(query);
            if (activity.isDownloadOk(c)) {
                int downloadedBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalBytes = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    activity.downloadComplete = true;
                    loop = false;
                }
                // The 100L does the multiply in long: for example, 1500000 of 3000000 bytes gives
                // 150000000 / 3000000 = 50.
                int dlProgress = (int) ((downloadedBytes * 100L) / totalBytes);
                activity.runOnUiThread(new ProgressUiUpdater(this, dlProgress));
            } else {
                activity.runOnUiThread(new DownloadErrorUpdater(this));
                // Paused states keep polling; only a failure message ends the loop.
                if (!activity.errorMessage.isEmpty()) loop = false;
            }
            c.close();
        }
    }
}
