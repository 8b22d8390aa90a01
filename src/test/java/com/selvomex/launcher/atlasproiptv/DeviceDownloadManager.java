/*
 * Robolectric routes DownloadManager.enqueue, remove and query to this class: enqueue files a
 * Download under the next id, remove drops entries, and query copies the entries' volatile fields
 * into a five-column cursor. The map and lastId are static, so they outlive a test unless it
 * resets them.
 */
package com.selvomex.launcher.atlasproiptv;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Test-only stand-in for the device's DownloadManager: numbers downloads from 1 and reports each download's
 * status, reason, byte counts and local URI through the cursor, as a device does. A test sets them, and holds
 * {@link #downloads} to keep other threads' queries waiting.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager {

    /**
     * Fields are volatile because a test thread writes them while the app reads them through query
     * on another thread.
     */
    static class Download {
        final DownloadManager.Request request;
        final String localUri;
        volatile int status = DownloadManager.STATUS_RUNNING;
        volatile int reason;
        volatile long bytesSoFar;
        volatile long totalBytes = -1;

        Download(DownloadManager.Request request) {
            this.request = request;
            // The local URI is fixed as a String at enqueue from the request's destination, so the
            // cursor reports that same value for the life of the entry.
            localUri = ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDestination().toString();
        }
    }

    /**
     * Puts and removes need no lock; the map's monitor is taken only by query and by a test that
     * wants to hold queries back.
     */
    static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    static long lastId;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        downloads.put(++lastId, new Download(request));
        return lastId;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            // Ids with no entry are skipped and not counted, so remove(1, 1) returns 1.
            if (downloads.remove(id) != null) removed++;
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        synchronized (downloads) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_LOCAL_URI});
            for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
                Download d = downloads.get(id);
                // An unknown or removed id adds no row, so the cursor can come back empty.
                if (d != null) cursor.addRow(new Object[]{d.status, d.reason, d.bytesSoFar, d.totalBytes, d.localUri});
            }
            return cursor;
        }
    }
}
