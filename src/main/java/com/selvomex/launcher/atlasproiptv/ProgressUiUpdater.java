/*
 * Runs on the UI thread with one percentage from DownloadProgressPoller. For example, 42 sets the
 * bar and shows "[42%]" after the downloading or updating text, while 0 shows no figure.
 */
package com.selvomex.launcher.atlasproiptv;

class ProgressUiUpdater implements Runnable {

    final DownloadProgressPoller poller;
    final int progress;

    ProgressUiUpdater(DownloadProgressPoller poller, int progress) {
        this.poller = poller;
        this.progress = progress;
    }

    @Override
    public void run() {
        poller.activity.progressBar.setProgress(progress);
        poller.activity.statusText.setText(poller.activity.getText(poller.activity.useCoreTarget ? R.string.downloading : R.string.updating) + (progress > 0 ? " [" + progress + "%]" : ""));
    }
}
