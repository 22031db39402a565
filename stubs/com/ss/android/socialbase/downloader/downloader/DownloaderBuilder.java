// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.network.IDownloadHttpService;

/** What Downloader.init sets up: the context, the HTTP layer, the monitor listener and the settings. */
public class DownloaderBuilder {
    final Context context;
    IDownloadMonitorListener monitorListener;
    IDownloadHttpService httpService;
    IDownloadSettings downloadSetting;

    public DownloaderBuilder(Context context) {
        this.context = context;
    }

    public DownloaderBuilder downloadMonitorListener(IDownloadMonitorListener monitorListener) {
        this.monitorListener = monitorListener;
        return this;
    }

    public DownloaderBuilder httpService(IDownloadHttpService httpService) {
        this.httpService = httpService;
        return this;
    }

    public DownloaderBuilder downloadSetting(IDownloadSettings downloadSetting) {
        this.downloadSetting = downloadSetting;
        return this;
    }
}
