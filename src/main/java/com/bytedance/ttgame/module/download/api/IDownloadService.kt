/*
 * Entry point for downloads: URL-keyed start, pause, resume, delete and query calls that return
 * Int codes, a global cap on downloading tasks, and factories that build task objects from
 * configs.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int
    fun pauseDownload(url: String): Int
    fun resumeDownload(url: String): Int
    fun deleteDownload(url: String): Int
    fun queryDownloadInfo(url: String): DownloadData?
    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean
    fun getDownlodingTaskCountMax(): Int
    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)
    fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask
    fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask
}
