/*
 * Groups several download configs; notification display is off and unnamed by default.
 */
package com.bytedance.ttgame.module.download.api

class DownloadMultiConfig(
    val configList: List<DownloadConfig>,
    val showNotification: Boolean = false,
    val notificationName: String? = null
)
