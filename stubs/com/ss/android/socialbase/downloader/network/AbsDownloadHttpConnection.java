// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.network;

public abstract class AbsDownloadHttpConnection implements IDownloadHttpConnection {
    @Override
    public void setThrottleNetSpeedWhenRunning(long throttleNetSpeed) {
    }
}
