/*
 * Holds the settings of one download: Builder fixes the context and primary URL, and every other
 * setting is a mutable property that keeps its default until assigned.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig private constructor(val context: Context, val url: String) {
    var filePath: String? = null
    var fileName: String? = null
    var taskKey: String? = null

    /** Backup URLs, tried after the retries of [url] have failed. */
    var urlList: List<String>? = null
    var md5Value: String? = null

    /** Below 0: the setting `retry_count`. */
    var retryCount: Int = -1
    var expectFileLength: Long = 0
    var onlyWifi: Boolean = false
    var throttleNetSpeed: Long = 0
    var preCheckFileLength: Boolean = false
    var autoResume: Boolean = true

    class Builder(private val context: Context, private val url: String) {
        /**
         * Passes only context and url, so each other setting must be assigned on the returned
         * object after build().
         */
        fun build(): DownloadConfig = DownloadConfig(context, url)
    }
}
