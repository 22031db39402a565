/*
 * Group counterpart of IDownloadListener: the same six lifecycle events, each receiving the
 * aggregated DownloadMultiStatusInfo for the whole group.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiListener {
    fun onMultiStart(multiStatusInfo: DownloadMultiStatusInfo)
    fun onMultiPause(multiStatusInfo: DownloadMultiStatusInfo)
    fun onMultiDelete(multiStatusInfo: DownloadMultiStatusInfo)
    fun onMultiProgress(multiStatusInfo: DownloadMultiStatusInfo)
    fun onMultiSuccess(multiStatusInfo: DownloadMultiStatusInfo)
    fun onMultiFailed(multiStatusInfo: DownloadMultiStatusInfo)
}
