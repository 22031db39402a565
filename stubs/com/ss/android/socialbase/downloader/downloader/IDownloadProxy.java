// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;

/** The downloader's service, as its notifications see it. */
public interface IDownloadProxy {
    boolean isServiceAlive();

    boolean isServiceForeground();

    void startForeground(int id, Notification notification);

    void stopForeground(boolean independentProcess, boolean removeNotification);
}
