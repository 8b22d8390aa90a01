/*
 * Reacts to the system's download-complete broadcast for the activity's current download. It
 * matches the broadcast's download id against MainActivity.downloadId and then unregisters itself.
 * It then queries DownloadManager for that row and, on a successful status, hands the local file
 * URI to MainActivity.installApk.
 */
package com.selvomex.launcher.atlasproiptv;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    final MainActivity activity;

    DownloadCompleteReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Broadcasts for other downloads are ignored and leave the receiver registered; a matching
        // id unregisters it, so it acts once per download.
        if (activity.downloadId == intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)) {
            activity.unregisterReceiver(this);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                DownloadManager mgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query downloadQuery = new DownloadManager.Query();
                downloadQuery.setFilterById(activity.downloadId);
                Cursor c = mgr.query(downloadQuery);
                if (c != null) {
                    if (c.moveToFirst()) {
                        // A failed or unfinished row installs nothing, and the cursor is still
                        // closed below.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            String downloadedPackageUriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            activity.installApk(Uri.parse(downloadedPackageUriString));
                        }
                    }
                    c.close();
                }
            }
        }
    }
}
