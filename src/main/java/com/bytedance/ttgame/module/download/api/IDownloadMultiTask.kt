/*
 * Controls a group of downloads as one unit identified by getId(); it takes an IDownloadListener
 * and an IDownloadMultiListener, each removed by its own unsubscribe call.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiTask {
    fun getId(): String
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun setOnlyWifi(onlyWifi: Boolean)
    fun subscribe(downloadListener: IDownloadListener)
    fun unSubscribe()
    fun subscribeMulti(downloadMultiListener: IDownloadMultiListener)
    fun unSubscribeMulti()
    fun queryDownloadInfo(): DownloadMultiStatusInfo
}
