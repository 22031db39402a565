/*
 * Callbacks for one download's lifecycle events, each receiving a DownloadStatusInfo that
 * describes the task.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(statusInfo: DownloadStatusInfo)
    fun onPause(statusInfo: DownloadStatusInfo)
    fun onDelete(statusInfo: DownloadStatusInfo)
    fun onProgress(statusInfo: DownloadStatusInfo)
    fun onSuccess(statusInfo: DownloadStatusInfo)
    fun onFailed(statusInfo: DownloadStatusInfo)
}
