/*
 * Drives Android's DownloadManager for a set of URLs, remembers the ids it enqueued and polls
 * running downloads to report progress through MessageSender. DownloadFile enqueues a request and
 * registers its URL, which restarts a background ProgressTask that posts byte counts every 300 ms.
 * CancelDownload removes the download and unregisters the URL, and the task stops once no URL is
 * left. downloadManager and completeReceiver are public and set from outside, and onResume must
 * run first so that inited lets DownloadFile and CancelDownload proceed. The Get* methods query
 * running downloads directly, matching by URL path and query.
 */
package ru.sollebex.loader;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

public class BackgroundFragment extends Fragment {
    public DownloadManager downloadManager;
    public BroadcastReceiver completeReceiver;
    /**
     * Maps the URL string passed as DownloadFileInfo.Id to the id returned by enqueue;
     * CancelDownload removes such downloads by id and falls back to a status query for URLs not in
     * this map.
     */
    public HashMap<String, Long> startedDownloads = new HashMap<>();
    /**
     * URLs the ProgressTask reports on; when RemoveRegisterUrl leaves this set empty, the task is
     * cancelled.
     */
    public HashSet<String> registeredUrls = new HashSet<>();
    public Context context;
    /**
     * Set only in onResume; DownloadFile and CancelDownload return early while it is false.
     */
    boolean inited = false;

    @Override
    public void onResume() {
        super.onResume();
        // Registers completeReceiver for download-complete broadcasts; each call registers it
        // again, including calls made through ResumeDownload.
        getActivity().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        inited = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void ResumeDownload(String url) {
        // Only re-runs onResume, that is the receiver registration and the inited flag; url is not
        // used.
        this.onResume();
    }

    public void PauseDownload(String url) {
        Log.w("Unity DTILoaderPlugin","PauseDownload " + url);
    }

    public void DownloadFile(BackgroundDownloader.DownloadFileInfo downloadFileInfo) {

        if (!inited) {
            Log.e("Unity DTILoaderPlugin", "Not inited in downloadfile");
            return;
        }
        try {
            Log.w("Unity DTILoaderPlugin", "DownloadFile=" + downloadFileInfo.Id);
            // The Id doubles as the download URL; a scheme other than http or https makes the
            // Request constructor throw, which the catch below reports.
            Uri uri = Uri.parse(downloadFileInfo.Id);
            String localPath = downloadFileInfo.LocalPath;

            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Set before enqueue; if enqueue or any later step throws, the catch overwrites it
            // with Failed.
            downloadFileInfo.State = BackgroundDownloader.DownloadState.Downloading;

            // The file is written under the app's external files directory with localPath as the
            // relative name, and stays out of the downloads UI and notifications.
            request.setDestinationInExternalFilesDir(getActivity(), null, localPath);
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // add request to download manager
            long downloadId = downloadManager.enqueue(request);
            // Queries the new id and closes the cursor again without reading any column.
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(q);
            cursor.moveToFirst();
            cursor.close();
            // Recorded only after enqueue succeeds, so a failed request leaves no id entry and no
            // registered URL.
            startedDownloads.put(downloadFileInfo.Id, downloadId);
            AddRegisterUrl(downloadFileInfo.Id);
        } catch (Exception ex) {
            // Each failure is reported three ways: logcat, an Error message to the listener via
            // MessageSender, and Failed state plus error text on the info object.
            Log.e("Unity DTILoaderPlugin", ex.toString());
            MessageSender.SendError(downloadFileInfo.Id, ex.getMessage());
            downloadFileInfo.State = BackgroundDownloader.DownloadState.Failed;
            downloadFileInfo.Error = ex.getMessage();
        }
    }


    public void CancelDownload(String url) {
        if (!inited) {
            Log.e("Unity DTILoaderPlugin", "Not inited in cancel download");
            return;
        }

        // Downloads started by this fragment are removed by their stored id, which also drops the
        // map entry and the progress registration.
        if (startedDownloads.containsKey(url)) {
            Long downloadId = startedDownloads.get(url);

            // remove returns how many downloads it removed, 0 if the id no longer exists.
            int amountStopped = downloadManager.remove(downloadId);
            Log.v("Unity DTILoaderPlugin", "Remove download with id: " + downloadId + " and url: " + url + " amount stopped: " + amountStopped);
            startedDownloads.remove(url);
            RemoveRegisterUrl(url);
        } else {
            //find in pending, running or paused downloads
            DownloadManager.Query query = new DownloadManager.Query();
            // The status bits are OR-ed so one query returns paused, pending and running downloads
            // together.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(query);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String tmpUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    URL downUrl = new URL(tmpUrl);
                    URL checkUrl = new URL(url);

                    if (checkUrl.getFile().equals(downUrl.getFile())) {
                        // Marks the known DownloadFileInfo as Failed with a cancel reason; URLs
                        // that BackgroundDownloader does not know are skipped.
                        if ( BackgroundDownloader.Instance().GetDownloadFileInfo(url) != null) {
                            BackgroundDownloader.Instance().GetDownloadFileInfo(url).State = BackgroundDownloader.DownloadState.Failed;
                            BackgroundDownloader.Instance().GetDownloadFileInfo(url).Error = "Canceled download";
                        }
                                int amountStopped = downloadManager.remove(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                        Log.v("Unity DTILoaderPlugin", "Find download with url: " + url + " amount stopped : " + amountStopped);
                        RemoveRegisterUrl(url);
                    }
                }
            } catch (Exception ex) {
                // A malformed URL from either string throws here and ends the loop, leaving later
                // rows untouched.
                ex.printStackTrace();
                Log.e("Unity DTILoaderPlugin", "Cancel: " + ex.getMessage());
            } finally {
                // The cursor is closed on both the normal and the exception path.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
    }

    /**
     * Polls DownloadManager on a background thread; it never publishes through AsyncTask, so all
     * reporting happens inside doInBackground via MessageSender's Handler.
     */
    public class ProgressTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // sends progress every few hundred milliseconds until the task is cancelled
            while (!isCancelled()) {
                SendProgress();
                try {
                    // The sleep sets the reporting rate; an interrupt ends the task at once, while
                    // cancel(false), the form used in this class, ends it at the next loop check.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }

        /**
         * For each running download, reports once per registered URL whose path and query match,
         * so two registered URLs that differ only by host both receive the same row's counts.
         */
        private void SendProgress() {
            DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
            filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
            try {
                while (cursorRunning.moveToNext()) {
                    String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                    URL downUrl = new URL(tmpUrl);
                    for (String regUrl : registeredUrls) {
                        URL regUrlUrl = new URL(regUrl);
                        if (regUrlUrl.getFile().equals(downUrl.getFile())) {

                            // Byte counts are read as int; DownloadManager gives -1 for the total
                            // until the size is known, and that value is passed on unchanged.
                            int total = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int bytesSoFar = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            MessageSender.OnProgress(regUrl, bytesSoFar, total);
                            Log.w("Unity DTILoaderPlugin", "progress url= " + regUrl +"  "+bytesSoFar + "/" + total);
                            // The info lookup uses the URI stored in the download row, not the
                            // registered URL.
                            BackgroundDownloader.DownloadFileInfo info = BackgroundDownloader.Instance().GetDownloadFileInfo(tmpUrl);
                            if (info != null) {
                                info.State = BackgroundDownloader.DownloadState.Downloading;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception ends only this pass over the cursor; doInBackground polls again
                // after the next sleep.
                MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
                ex.printStackTrace();
                Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
            } finally {
                // Closed on every path, since each poll opens a new cursor.
                cursorRunning.close();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Holds the single current polling task; AddRegisterUrl replaces it and RemoveRegisterUrl
     * clears it.
     */
    ProgressTask progressTask;

    /**
     * Each call cancels the previous ProgressTask, which reports every registered URL, and starts
     * a new one in progressTask.
     */
    public void AddRegisterUrl(String url) {
        // A duplicate URL leaves the set unchanged but still restarts the task.
        registeredUrls.add(url);
        if (progressTask != null)
            progressTask.cancel(false);
        // An AsyncTask instance can execute only once, so each restart needs a new instance.
        progressTask = new ProgressTask();
        progressTask.execute();
    }

    public void RemoveRegisterUrl(String url) {
        if (registeredUrls.contains(url)) {
            registeredUrls.remove(url);
        }

        // The task stops only when the set becomes empty; removing a URL that was never added
        // still runs this check.
        if (registeredUrls.size() == 0) {
            if (progressTask != null) {
                progressTask.cancel(false);
                progressTask = null;
            }
        }
    }

    /**
     * Scans running downloads and returns bytes done over total for the last row matching url,
     * e.g. 250 of 1000 bytes gives 0.25. Returns 0 when nothing matches, the download is paused or
     * pending, or url is malformed; a total of 0 gives NaN or infinity, and -1 gives a negative
     * value.
     */
    public float GetProgress(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        float progressValue = 0;
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                // Rebuilt on every row; a malformed url throws on the first row and the catch
                // leaves the default result.
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    int total = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int bytesSoFar = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    progressValue = (float) bytesSoFar / total;
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return progressValue;
    }

    /**
     * Same running-only scan as GetProgress; returns the last matching row's title, or an empty
     * string when nothing matches or a URL is malformed.
     */
    public String GetTitle(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        String title = "";
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    title = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_TITLE));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return title;
    }

    /**
     * Same scan as GetTitle, returning the description column or an empty string.
     */
    public String GetDescription(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        String description = "";
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    description = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return description;
    }

    /**
     * Same scan, returning the local file name column; paused, pending or finished downloads give
     * an empty string.
     */
    public String GetLocalPath(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        String localPath = "";
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    localPath = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return localPath;
    }

    /**
     * Same scan, returning the bytes downloaded so far for the last match, or 0.
     */
    public int GetDownloadByte(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        int downloadedBytes = 0;
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    downloadedBytes = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return downloadedBytes;
    }

    /**
     * Same scan, returning the total size for the last match, which can be -1 while unknown, or 0
     * when nothing matches.
     */
    public int GetTotalByte(String url) {
        DownloadManager.Query filterByStatusRunning = new DownloadManager.Query();
        filterByStatusRunning.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursorRunning = downloadManager.query(filterByStatusRunning);
        int totalBytes = 0;
        try {
            while (cursorRunning.moveToNext()) {
                String tmpUrl = cursorRunning.getString(cursorRunning.getColumnIndex(DownloadManager.COLUMN_URI));
                URL downUrl = new URL(tmpUrl);
                URL checkUrl = new URL(url);
                if (checkUrl.getFile().equals(downUrl.getFile())) {
                    totalBytes = cursorRunning.getInt(cursorRunning.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                }
            }
        } catch (Exception ex) {
            MessageSender.SendError(null, "Exception thrown in progress task: " + ex.getMessage());
            ex.printStackTrace();
            Log.e("Unity DTILoaderPlugin", "Send progress error: " + ex.getMessage());
        } finally {
            cursorRunning.close();
        }
        return totalBytes;
    }

}
