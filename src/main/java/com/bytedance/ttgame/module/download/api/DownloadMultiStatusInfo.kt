/*
 * Mutable aggregate state of a group of downloads, counting bytes and files across it;
 * failedStatusInfo can hold a single download's status.
 */
package com.bytedance.ttgame.module.download.api

/** Status: 1 running, 2 success, 3 failed, 4 paused, 5 deleted. */
class DownloadMultiStatusInfo {
    var showNotification: Boolean = false
    var notificationName: String? = null
    var status: Int = 0
    var totalSize: Long = 0
    var downloadedSize: Long = 0
    var totalFilesCount: Int = 0
    var downloadedFilesCount: Int = 0
    var progress: Float = 0f
    var downloadSpeed: Long = 0
    var failedStatusInfo: DownloadStatusInfo? = null
}
