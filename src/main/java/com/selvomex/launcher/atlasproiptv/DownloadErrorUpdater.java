/*
 * Runs on the UI thread, posted by DownloadProgressPoller, to show the activity's current status
 * or error text.
 */
package com.selvomex.launcher.atlasproiptv;

import android.view.View;

class DownloadErrorUpdater implements Runnable {

    final DownloadProgressPoller poller;

    DownloadErrorUpdater(DownloadProgressPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        // A non-empty errorMessage means the download failed: the progress bar gives way to the
        // refresh button, and the failed job is removed from DownloadManager.
        if (!poller.activity.errorMessage.isEmpty()) {
            poller.activity.progressBar.setVisibility(View.GONE);
            poller.activity.refreshButton.setVisibility(View.VISIBLE);
            poller.activity.downloadComplete = false;
            poller.activity.downloadManager.remove(poller.activity.downloadId);
        }
        poller.activity.statusText.setText(!poller.activity.errorMessage.isEmpty() ? poller.activity.errorMessage : poller.activity.statusMessage);
    }
}
