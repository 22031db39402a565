// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.exception.BaseException;

/** A task's state. Status: 1 pending, 2 started, 4 downloading, -2 paused, -3 success, -1 failed, -4 cancelled. */
public class DownloadInfo {
    private final int id;
    private final String url;
    private final String savePath;
    private final String name;
    private volatile int status;
    private volatile long curBytes;
    private volatile long totalBytes;
    private volatile String connectionUrl;
    private volatile BaseException failedException;
    private volatile boolean onlyWifi;

    public DownloadInfo(int id, String url, String savePath, String name, boolean onlyWifi) {
        this.id = id;
        this.url = url;
        this.savePath = savePath;
        this.name = name;
        this.onlyWifi = onlyWifi;
        this.connectionUrl = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public int getRealStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isDownloadingStatus() {
        return status >= 1 && status <= 4;
    }

    public long getCurBytes() {
        return curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public void setConnectionUrl(String connectionUrl) {
        this.connectionUrl = connectionUrl;
    }

    public BaseException getFailedException() {
        return failedException;
    }

    public void setFailedException(BaseException failedException) {
        this.failedException = failedException;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
