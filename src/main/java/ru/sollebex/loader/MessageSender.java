/*
 * Carries download events from worker code to a listener in two hops. SendError(url, error),
 * SendComplete and OnProgress pack a Bundle keyed by the string constants and post it to
 * callbackHandler. Its handleMessage, built in Init, reads the Type and calls the listener
 * overloads, which post the listener call to the main looper of BackgroundDownloader's
 * currentActivity. Init must run before any send, because every send uses the shared static
 * callbackHandler.
 */
package ru.sollebex.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessageSender {

    /**
     * Created by Init with the no-argument Handler constructor, so it is bound to the looper of
     * the thread that calls Init.
     */
    public static Handler callbackHandler;
    //Types constant
    public static final String Type = "Type";
    /**
     * The values stored under Type, such as Error, Complete and Progress, must equal TypeMessage
     * names, because handleMessage converts them with valueOf.
     */
    public static final String Progress = "Progress";
    public static final String Load = "Load";
    public static final String Total = "Total";
    public static final String Error = "Error";
    public static final String Reason = "Reason";
    public static final String Url = "Url";
    public static final String Complete = "Complete";
    public static final String Path = "Path";

    /**
     * FileLoading has no sender and no case, so it is the only value that reaches the default
     * branch.
     */
    public enum TypeMessage {
        Progress,
        Error,
        Complete,
        FileLoading
    }

    public static void SendError(String url, String error) {
        Message hinfo = callbackHandler.obtainMessage();
        Bundle info = new Bundle();
        info.putString(Type, Error);
        // A null or empty url is replaced by Unknown so the receiver always finds a Url string.
        if (url != null && !url.isEmpty()) {
            info.putString(Url, url);

        } else {
            info.putString(Url, "Unknown");
        }
        info.putString(Reason, error);
        hinfo.setData(info);
        callbackHandler.sendMessage(hinfo);
    }

    public static void SendComplete(String url, String path) {
        Message hinfo = callbackHandler.obtainMessage();
        Bundle info = new Bundle();
        info.putString(Type, Complete);
        info.putString(Url, url);
        info.putString(Path, path);
        hinfo.setData(info);
        callbackHandler.sendMessage(hinfo);
    }

    public static void OnProgress(String url, int load, int total) {
        Message hinfo = callbackHandler.obtainMessage();
        Bundle info = new Bundle();
        info.putString(Type, Progress);
        info.putString(Url, url);
        info.putInt(Load, load);
        info.putInt(Total, total);
        hinfo.setData(info);
        callbackHandler.sendMessage(hinfo);
    }

    /**
     * Replaces any earlier handler; the captured listener receives every later message.
     */
    public static void Init(final BackgroundDownloader.IBackgroundDownloaderListener listener) {
        callbackHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle messageData = msg.getData();
                String type = messageData.getString(Type);

                // Messages without a Type string are logged and dropped.
                if (type == null || type.length() == 0) {
                    Log.e("Unity DTILoaderPlugin", "Type message is null or empty: " + messageData);
                    return;
                }

                // valueOf throws IllegalArgumentException for a string that is not a TypeMessage
                // name, so unknown types fail here rather than in default.
                switch (MessageSender.TypeMessage.valueOf(type)) {
                    case Complete:
                        String url = messageData.getString(Url);
                        String tmpPath = messageData.getString(Path);
                        MessageSender.SendCompleted(listener, url, tmpPath);
                        break;

                    case Error:
                        String urlError = messageData.getString(Url);
                        String error = messageData.getString(Reason);
                        MessageSender.SendError(listener, urlError, error);
                        break;


                    case Progress:
                        String urlProgress = messageData.getString(Url);
                        int load = messageData.getInt(Load);
                        int total = messageData.getInt(Total);
                        // For load 300 of total 1200 this gives 0.25; a total of 0 gives NaN or
                        // infinity, and the value is passed on unchanged.
                        float progress = (float) load / total;
                        MessageSender.SendProgress(listener, urlProgress, progress);
                        break;

                    default:
                        Log.e("Unity DTILoaderPlugin", "Message not sender type unregistred: " + type);
                        break;
                }
            }
        };
    }

    /**
     * Each call builds a Handler on the main looper and posts the listener call, so listeners run
     * on the main thread whichever thread handled the message; currentActivity must be set by
     * then.
     */
    public static void SendCompleted(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final String localPath) {
        new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        listener.OnCompleted(url, localPath);
                    }
                }
        );
    }

    /**
     * Same main-thread hop as SendCompleted, carrying the fraction computed in handleMessage.
     */
    public static void SendProgress(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final float progress) {
        new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        listener.OnProgress(url, progress);
                    }
                }
        );
    }

    /**
     * Same main-thread hop for errors; it differs from the Bundle-posting SendError only by its
     * first parameter type.
     */
    public static void SendError(final BackgroundDownloader.IBackgroundDownloaderListener listener, final String url, final String error) {
        new Handler(BackgroundDownloader.Instance().currentActivity.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        listener.OnError(url, error);
                    }
                }
        );
    }
}
