/*
 * Drives Android DownloadManager downloads for a host that talks to it through one shared
 * instance, and keeps a metadata entry for each url in Infos. Init must run first: it sets the
 * fragment that almost every other method delegates to. On the UI thread, Init also installs a
 * receiver that looks up the finished download by id, updates the matching Infos entry,
 * unregisters the url from the fragment and reports the outcome through MessageSender. Infos
 * entries are found by comparing URL paths rather than whole strings, so the same file on another
 * host or scheme counts as the same download.
 */
package ru.sollebex.loader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;

/**
 * Entry point for the plugin. Init stores the static instance and creates fragment at once; the
 * fragment is added and its receiver built inside the UI-thread runnable, and downloads start only
 * once it has resumed.
 */
public class BackgroundDownloader {
    public static final String Tag = "Unity DTILoaderPlugin";

    /**
     * Set by Init, so Instance() returns null until Init has been called.
     */
    private static BackgroundDownloader instance;
    public static BackgroundDownloader Instance() { return instance; }

    /**
     * Only GetTotalUrls reads this, to obtain the DownloadManager service.
     */
    public Activity currentActivity;
    /**
     * Null until Init, so calling a delegating method such as Start or Pause before Init throws
     * NullPointerException.
     */
    BackgroundFragment fragment;

    public void Init(final Activity activity, final IBackgroundDownloaderListener backgroundDownloaderListener){
        Log.w(Tag, "Init plugin...");
        Log.w(Tag, "activity="+activity.getPackageName());

        currentActivity = activity;
        instance = this;
        fragment = new BackgroundFragment();

        // These are assigned before the fragment is added, so it already has them once the
        // transaction runs.
        fragment.context = activity;
        fragment.downloadManager = (DownloadManager) activity.getSystemService(activity.DOWNLOAD_SERVICE);

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The listener is handed to MessageSender here, inside the runnable rather
                    // than in the synchronous part of Init.
                    MessageSender.Init(backgroundDownloaderListener);

                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fTransaction = fragmentManager.beginTransaction();
                    fTransaction.add(fragment, BackgroundFragment.class.getCanonicalName());
                    fTransaction.commit();

                    // The receiver is assigned right after commit. Because this runnable is on the
                    // UI thread and commit only schedules the transaction, the field is set before
                    // the fragment's lifecycle callbacks can run.
                    fragment.completeReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            Log.w(Tag, "context:"+context.toString()+" "+intent.toString());

                            // A broadcast that arrives before the fragment reports itself inited
                            // is dropped, and an error with a null url is sent.
                            if(fragment.inited == false){
                                MessageSender.SendError(null, "Callback received when plugin is not initialized");
                                Log.e(Tag, "Not inited in receiver");
                                return;
                            }

                            String fileUri="",filePath="",error="";
                            // getLongExtra falls back to this -1 when the intent carries no
                            // download id.
                            long id=-1;
                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            // Set the query filter to our previously Enqueued download

                            id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            downloadQuery.setFilterById(id);

                            // Query the download manager about downloads that have been requested.
                            Cursor cursor = fragment.downloadManager.query(downloadQuery);
                            // The count check below guards every column read, because an unknown
                            // id gives an empty cursor.
                            cursor.moveToFirst();

                            if (cursor.getCount() > 0) {

                                fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                                Log.w(Tag, "fileUri= "+fileUri);

                                filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                Log.w(Tag, "filePath= "+filePath);

                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                Log.w(Tag, "Status= "+status);
                                // The reason is read for every status but is used only in the
                                // STATUS_FAILED branch.
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                                switch (status) {
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            Log.v(Tag, "STATUS_SUCCESSFUL");
                                            // The lookup matches by URL path, so a fileUri that
                                            // differs from the stored Id only in host or scheme
                                            // still updates that entry.
                                            if(GetDownloadFileInfo(fileUri) != null)
                                              GetDownloadFileInfo(fileUri).State = DownloadState.Succeeded;

                                            // The url is unregistered before the size check, so a
                                            // count of zero means this was the last registered
                                            // download.
                                            fragment.RemoveRegisterUrl(fileUri);

                                            if(fragment.registeredUrls.size() == 0) {
                                                Log.v(Tag, "All Download Complete");
                                            }

                                           MessageSender.SendComplete(fileUri, filePath);

                                            break;
                                        // Non-final statuses are only logged: no message is sent,
                                        // and the url stays registered.
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            Log.v(Tag, "Incorrect status for "+fileUri);
                                            break;
                                        case DownloadManager.STATUS_FAILED:
                                            Log.w(Tag, "1. STATUS_FAILED");
                                            // This fixed text becomes what GetError returns, while
                                            // the listener receives the reason text built below.
                                            error = "Error download url - 1";
                                            DownloadFileInfo fileInfo = GetDownloadFileInfo(fileUri);
                                            if (fileInfo != null) {
                                                fileInfo.State = DownloadState.Failed;
                                                fileInfo.Error = error;
                                            }

                                            // Logs the stored Id when an entry exists, otherwise
                                            // the raw uri from the cursor.
                                            Log.w(Tag, "2. Error download url=" + (fileInfo != null ? fileInfo.Id : fileUri));
                                            String resultMessage = "";
                                            // A reason code not listed here, such as an HTTP
                                            // status, is sent as its number.
                                            switch (reason)
                                            {
                                                case DownloadManager.ERROR_CANNOT_RESUME:
                                                    resultMessage = "ERROR_CANNOT_RESUME";
                                                    break;
                                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                                    resultMessage = "ERROR_DEVICE_NOT_FOUND";
                                                    break;
                                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                                    resultMessage = "ERROR_FILE_ALREADY_EXISTS";
                                                    break;
                                                case DownloadManager.ERROR_FILE_ERROR:
                                                    resultMessage = "ERROR_FILE_ERROR";
                                                    break;
                                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                                    resultMessage = "ERROR_HTTP_DATA_ERROR";
                                                    break;
                                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                                    resultMessage = "ERROR_INSUFFICIENT_SPACE";
                                                    break;
                                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                                    resultMessage = "ERROR_TOO_MANY_REDIRECTS";
                                                    break;
                                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                                    resultMessage = "ERROR_UNHANDLED_HTTP_CODE";
                                                    break;
                                                case DownloadManager.ERROR_UNKNOWN:
                                                    resultMessage = "ERROR_UNKNOWN";
                                                    break;
                                                default:
                                                    resultMessage = String.valueOf(reason);
                                                    break;
                                            }

                                            Log.e(Tag, "3. Error reason= " + resultMessage);

                                            // The url is unregistered in the same order as on
                                            // success, before the host is notified.
                                            fragment.RemoveRegisterUrl(fileUri);

                                            MessageSender.SendError(fileUri, resultMessage);
                                           break;
                                        // An unrecognised status sends an error but leaves the url
                                        // registered and its Infos state unchanged.
                                        default:
                                            Log.e(Tag, "Incorrect status for "+fileUri);
                                            MessageSender.SendError(fileUri, "Incorrect status url");
                                            break;
                                }
                            }else{
                                // No row matched the id, so no url is known and the error carries
                                // null.
                                MessageSender.SendError(null,"cursor count is empty");
                            }
                            cursor.close();
                        }
                    };
                }
            });

        }catch (Exception e){
            MessageSender.SendError(null,e.getMessage());
            e.printStackTrace();
            Log.e(Tag, e.getMessage());
        }
    }

    /**
     * GetTotalUrls fills this list afresh with the running downloads and GetDownloadUrls reads it
     * by index.
     */
    private ArrayList<String> urls = new ArrayList<String>();

    /**
     * Returns the entry's Error field: "Not error" by default, or the failure text the receiver
     * stored. An unknown url gives a "not find" message, so the initial "No error" is always
     * replaced.
     */
    public String GetError(String url)
    {
        String error = "No error";

        if(GetDownloadFileInfo(url) != null)
         error = GetDownloadFileInfo(url).Error;
        else
        {
            error = "not find url=" + url;
            Log.e(Tag,error);
        }

        return error;
    }

    /**
     * Asks DownloadManager only for downloads that are running now. Paused or pending ones are not
     * counted.
     */
    public int GetTotalUrls(Activity activity)
    {
        DownloadManager downloadManager = (DownloadManager) currentActivity.getSystemService(currentActivity.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadQuery = new DownloadManager.Query();

        downloadQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor c = downloadManager.query(downloadQuery);
        // The list is cleared before the query loop, so after an exception the count covers only
        // the rows read before the failure.
        urls.clear();
        try {
            while (c.moveToNext()) {
                String url = c.getString(c.getColumnIndex(downloadManager.COLUMN_URI));
                urls.add(url);
            }

        }catch (Exception e)
        {
            MessageSender.SendError(null, "Exception thrown in progress task: " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            c.close();
        }

        return urls.size();
    }

    /**
     * index must be below the count from GetTotalUrls. Each call registers the url with the
     * fragment again and replaces its info entry.
     */
    public String GetDownloadUrls(int index)
    {
        // An index outside 0..count-1 throws IndexOutOfBoundsException from ArrayList.get.
        String url = urls.get(index);
        fragment.AddRegisterUrl(url);
        // Removing null when no entry exists leaves the list unchanged. The new entry takes its
        // local path, title and description from the fragment rather than from any earlier entry.
        Infos.remove(GetDownloadFileInfo(url));
        DownloadFileInfo info = new DownloadFileInfo(url,"");
        info.State = DownloadState.Downloading;
        info.LocalPath = fragment.GetLocalPath(url);
        info.Title = fragment.GetTitle(url);
        info.Description = fragment.GetDescription(url);
        Infos.add(info);

        if(GetDownloadFileInfo(url) != null)
         GetDownloadFileInfo(url).State = DownloadState.Downloading;

        return url;
    }

    /**
     * GetDownloadState returns these constant names as strings, for example "Downloading".
     */
    public static enum DownloadState {
        NotStarted,
        Downloading,
        Paused,
        Succeeded,
        Failed
    }

    /**
     * Entries are added by AddDownload and GetDownloadUrls. Nothing stops duplicates, and
     * path-based lookups return the last match.
     */
    public ArrayList<DownloadFileInfo> Infos = new ArrayList<DownloadFileInfo>();

    /**
     * This is an inner class, so each entry is tied to the BackgroundDownloader instance that
     * created it. Id holds the url string the entry was created with.
     */
    public class DownloadFileInfo {
        public String Id;

        public String LocalPath;

        public String Error = "Not error";

        public String Title = "Default title";
        public String Description = "Default description";

        public DownloadState State = DownloadState.NotStarted;

        public DownloadFileInfo(String id, String localpath) {
            Id = id;
            LocalPath=localpath;
        }
    }

    /**
     * Only records the url with an empty local path and the NotStarted state. Nothing starts until
     * Start is called, and an existing entry for the same url is not checked for.
     */
    public void AddDownload(final String file){
        Log.w(Tag, "AddDownload");
        Log.w(Tag, "url="+file);
        Infos.add(new DownloadFileInfo(file, ""));
    }
    /**
     * Cancels through Stop using the stored Id rather than the argument, then drops that single
     * entry. A url with no entry does nothing.
     */
    public void RemoveDownload(String file){
        DownloadFileInfo finfo = GetDownloadFileInfo(file);
        if(finfo != null)
        {
            Stop(finfo.Id);
            Infos.remove(finfo);
        }
    }

    /**
     * The lookup result is passed to the fragment even when it is null and only the warning was
     * logged.
     */
    public void Start(String url)
    {
        Log.w(Tag, "Start download url= "+url);
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);

        fragment.DownloadFile(downloadFileInfo);
    }

    public void Pause(String url)
    {
        fragment.PauseDownload(url);

    }

    public void Resume(String url)
    {
        fragment.ResumeDownload(url);
    }

    public void Stop(String url)
    {
        fragment.CancelDownload(url);
    }

    /**
     * Progress, byte counts and state all come from the fragment, not from Infos.
     */
    public float GetDownloadProgress(String url)
    {
        return fragment.GetProgress(url);
    }

    public float GetDownloadByte(String url){
        return fragment.GetDownloadByte(url);
    }

    public float GetTotalByte(String url){
        return fragment.GetTotalByte(url);
    }

    /**
     * An unknown url reports "NotStarted" rather than an error string.
     */
    public String GetDownloadState(String url)
    {
        String result = DownloadState.NotStarted.toString();
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
            result = downloadFileInfo.State.toString();

        return result;
    }

    /**
     * The getters below return the literal "error" for an unknown url, so that string cannot be
     * told apart from a stored value equal to it.
     */
    public String GetDescription(String url)
    {
        String result = "error";
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
          result = downloadFileInfo.Description;

        return result;
    }

    /**
     * Setters on an unknown url only log a warning; they do not create an entry.
     */
    public void SetDescription(String url, String description)
    {
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
        downloadFileInfo.Description = description;
    }

    public String GetTitle(String url)
    {
        String result = "error";
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
            result = downloadFileInfo.Title;

        return result;
    }

    public String GetLocalPath(String url)
    {
        String result = "error";
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
            result = downloadFileInfo.LocalPath;

        return result;
    }

    public void SetLocalPath(String url, String path)
    {
        DownloadFileInfo downloadFileInfo = GetDownloadFileInfo(url);
        if(GetDownloadFileInfo(url) == null)
            Log.w(Tag, "Url is not registred "+url);
        else
            downloadFileInfo.LocalPath = path;
    }

    public DownloadFileInfo GetDownloadFileInfo(String url) {
        DownloadFileInfo resultItem = null;
        try {
            URL urlSearch = new URL(url);
            for (DownloadFileInfo item : Infos) {
                URL itemUrl = new URL(item.Id);
                if (itemUrl.getFile().equals(urlSearch.getFile()))
                    resultItem = item;
            }
        }catch (Exception e)
        {
            MessageSender.SendError(null,e.getMessage());
        }
        finally {
            // Always hand back whatever was found, even if reporting the error failed
            return resultItem;
        }
    }

    /**
     * Unlike GetDownloadFileInfo, this matches Id by exact string equality. It removes only the
     * last equal entry, even if there are several.
     */
    public void RemoveFileInfo(String file){
        DownloadFileInfo remove=null;
        for (DownloadFileInfo t : Infos) {
            if (t.Id.equals(file)) {
                remove=t;
            }
        }
        if(remove != null)
            Infos.remove(remove);
        else
            Log.w(Tag, "Url is not registred "+file);
    }

    /**
     * Init passes the listener's implementation to MessageSender, which makes the callbacks.
     */
    public interface IBackgroundDownloaderListener {
        void OnProgress(final String url, float progress);
        void OnCompleted(final String url, final String localpath);
        void OnError(final String url, final String error);
    }

}
