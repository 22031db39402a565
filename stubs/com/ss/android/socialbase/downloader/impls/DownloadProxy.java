// Stand-in for the ByteDance downloader's service (socialbase downloader), not the real one: it only keeps the
// foreground state that the service would have; the notification itself is shown by NotificationManager.
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.IDownloadProxy;

public class DownloadProxy implements IDownloadProxy {
    private static final DownloadProxy INSTANCE = new DownloadProxy();
    private volatile int foregroundId;

    public static IDownloadProxy get(boolean independentProcess) {
        return INSTANCE;
    }

    @Override
    public boolean isServiceAlive() {
        return DownloadComponentManager.getAppContext() != null;
    }

    @Override
    public boolean isServiceForeground() {
        return foregroundId != 0;
    }

    @Override
    public void startForeground(int id, Notification notification) {
        foregroundId = id;
    }

    @Override
    public void stopForeground(boolean independentProcess, boolean removeNotification) {
        foregroundId = 0;
    }
}
