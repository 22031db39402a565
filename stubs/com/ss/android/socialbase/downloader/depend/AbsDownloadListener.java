// Stand-in for the ByteDance downloader (socialbase downloader), not the real one: a small working downloader.
package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** A task's callbacks, called on the main looper. */
public abstract class AbsDownloadListener {
    public void onStart(DownloadInfo downloadInfo) {
    }

    public void onProgress(DownloadInfo downloadInfo) {
    }

    public void onSuccessed(DownloadInfo downloadInfo) {
    }

    public void onPause(DownloadInfo downloadInfo) {
    }

    public void onCanceled(DownloadInfo downloadInfo) {
    }

    public void onFailed(DownloadInfo downloadInfo, BaseException e) {
    }
}
