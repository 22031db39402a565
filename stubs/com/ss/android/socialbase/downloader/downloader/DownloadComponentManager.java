// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.network.IDownloadHttpService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The downloader's parts: the app context, the HTTP layer, the monitor listener, the settings and the pool that runs downloads. */
public class DownloadComponentManager {
    private static final ThreadPoolExecutor MIX_EXECUTOR = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "downloader-mix");
                thread.setDaemon(true);
                return thread;
            });
    private static volatile Context appContext;
    private static volatile IDownloadHttpService httpService;
    private static volatile IDownloadMonitorListener monitorListener;
    private static volatile IDownloadSettings downloadSetting;

    static void init(DownloaderBuilder builder) {
        if (builder.context != null) {
            setAppContext(builder.context);
        }
        httpService = builder.httpService;
        monitorListener = builder.monitorListener;
        if (builder.downloadSetting != null) {
            downloadSetting = builder.downloadSetting;
        }
    }

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setDownloadSetting(IDownloadSettings settings) {
        downloadSetting = settings;
    }

    public static IDownloadSettings getDownloadSetting() {
        return downloadSetting;
    }

    public static ExecutorService getMixDefaultThreadExecutor() {
        return MIX_EXECUTOR;
    }

    static IDownloadHttpService getHttpService() {
        return httpService;
    }

    static IDownloadMonitorListener getMonitorListener() {
        return monitorListener;
    }
}
