/*
 * Stand-in for Android's download service, which can't run here: a Robolectric shadow of
 * android.app.DownloadManager (named in robolectric.properties) with only the members the plug-in
 * calls. It keeps the service's table of downloads for the whole process, fetches each enqueued
 * uri over HTTP on a thread of its own into the request's destination file, and broadcasts
 * ACTION_DOWNLOAD_COMPLETE to the app when a download succeeds or fails.
 */
package downloadservice;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class ShadowDownloadService {
    /**
     * Cursors here carry only these nine columns; the real service also returns others, such as
     * COLUMN_LOCAL_URI and COLUMN_MEDIA_TYPE, whose index in this stub is -1.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    /** The service's table, guarded by itself. */
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();
    private static long lastId;

    private static class Download {
        long id;
        String uri;
        File file;
        CharSequence title;
        CharSequence description;
        Application app;
        int status = DownloadManager.STATUS_PENDING;
        int reason;
        long total = -1;
        long soFar;
        volatile boolean removed;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadowRequest = Shadow.extract(request);
        final Download download = new Download();
        download.uri = shadowRequest.getUri().toString();
        download.file = new File(shadowRequest.getDestination().getPath());
        download.title = shadowRequest.getTitle();
        download.description = shadowRequest.getDescription();
        download.app = RuntimeEnvironment.getApplication();
        synchronized (downloads) {
            download.id = ++lastId;
            downloads.put(download.id, download);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(download);
            }
        }, "download " + download.id).start();
        return download.id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (downloads) {
            // Rows come in enqueue order, whereas the real service sorts them newest-modified
            // first by default.
            for (Download d : downloads.values()) {
                if (ids != null && !contains(ids, d.id)) continue;
                if (statusFlags != null && (statusFlags & d.status) == 0) continue;
                cursor.addRow(new Object[]{d.id, d.uri, d.file.getPath(), d.status, d.reason, d.title,
                        d.description, d.total, d.soFar});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download;
            synchronized (downloads) {
                download = downloads.remove(id);
                if (download != null) download.removed = true;
            }
            if (download != null) {
                download.file.delete();
                removed++;
            }
        }
        return removed;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) return true;
        }
        return false;
    }

    private static void transfer(Download download) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.uri).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                // This stub gives ERROR_UNHANDLED_HTTP_CODE for every non-2xx answer, whereas the
                // real service reports the HTTP status itself, such as 404, as the reason for 4xx
                // and 5xx errors.
                end(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
                return;
            }
            synchronized (downloads) {
                download.total = connection.getContentLengthLong();
                download.status = DownloadManager.STATUS_RUNNING;
            }
            OutputStream out;
            try {
                download.file.getParentFile().mkdirs();
                out = new FileOutputStream(download.file);
            } catch (IOException e) {
                end(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_FILE_ERROR);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream file = out) {
                byte[] buffer = new byte[8192];
                for (int n; !download.removed && (n = in.read(buffer)) != -1; ) {
                    file.write(buffer, 0, n);
                    synchronized (downloads) {
                        download.soFar += n;
                    }
                }
            }
            boolean whole = download.total < 0 || download.soFar == download.total;
            end(download, whole ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED,
                    whole ? 0 : DownloadManager.ERROR_HTTP_DATA_ERROR);
        } catch (IOException e) {
            // This stub fails the download at once on any I/O error, whereas the real service can
            // pause a download and retry after network errors.
            end(download, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        } finally {
            if (connection != null) connection.disconnect();
            if (download.removed) download.file.delete();
        }
    }

    /** Records how the download ended and, unless it was removed, tells the app as the real service does. */
    private static void end(Download download, int status, int reason) {
        synchronized (downloads) {
            if (download.removed) return;
            download.status = status;
            download.reason = reason;
        }
        final Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id)
                .setPackage(download.app.getPackageName());
        final Application app = download.app;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }
}
