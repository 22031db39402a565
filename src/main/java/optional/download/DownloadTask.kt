/*
 * Wraps one download in the shared Downloader engine and turns the engine's callbacks into
 * DownloadStatusInfo updates for one optional IDownloadListener. start() first tries to resume,
 * restart or leave running an existing record for downloadId, and only builds a new task from
 * DownloadConfig when none of those applies. Every engine callback, and queryDownloadInfo, writes
 * into the single statusInfo object, which is then handed to the listener or returned.
 * calculateSpeed keeps lastBytes and lastUpdateTime between calls, so speed is measured across
 * successive updates of the same task.
 */
package optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import org.json.JSONObject
import timber.log.Timber

class DownloadTask (config: DownloadConfig, id: Int, taskId: String) :
    IDownloadTask {

    private var listener: IDownloadListener? = null
    private val statusInfo = DownloadStatusInfo()

    /**
     * Holds the string key copied into statusInfo.taskId on every update; the numeric downloadId
     * is what every Downloader call uses.
     */
    private var taskId: String

    private var downloadId: Int = 0
    var config: DownloadConfig

    private var lastUpdateTime: Long = 0
    private var lastBytes: Long = 0

    /**
     * Returns the string taskId, not the numeric downloadId.
     */
    val id: String
        get() {
            return taskId
        }

    init {
        this.config = config
        this.downloadId = id
        this.taskId = taskId
    }

    override fun start() {
        Timber.w(
            "DownloadTask, start(), $this"
        )

        // An empty filePath in the config falls back to the helper's default directory; if that is
        // empty too, the listener gets a failure and nothing is downloaded.
        var savePath = config.filePath
        if (TextUtils.isEmpty(savePath)) {
            savePath = DownloadHelper.getDownloadPath(config.context)
        }
        if (TextUtils.isEmpty(savePath)) {
            // Passes the listener field, so the failure is only delivered if subscribe() was
            // called before start().
            failWithoutFilePath(config, listener)
            Timber.e("DownloadTask, start(), filePath is empty, return, $this")
            return
        }

        // An existing engine record is reused unless it reports success while its file is gone; in
        // that case control drops through and a new task is built.
        var downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(downloadId)
        if (downloadInfo != null && !Downloader.getInstance(config.context)
                .isDownloadSuccessAndFileNotExist(downloadInfo)
        ) {
            val canResume =
                Downloader.getInstance(config.context).canResume(downloadInfo.id)
            // Status -2 resumes and -4 or -1 restart; any other status, or a record that cannot
            // resume, goes on to the downloading check below.
            if (canResume) {
                when (downloadInfo.status) {
                    -2 -> {
                        Downloader.getInstance(config.context).resume(downloadInfo.id)
                        Timber.e("DownloadTask, start(), resume task: " + downloadInfo.id + ", realStatus = " + downloadInfo.realStatus + ", return, " + this)
                        return
                    }
                    -4, -1 -> {
                        Downloader.getInstance(config.context).restart(downloadInfo.id)
                        Timber.e("DownloadTask, start(), restart task: " + downloadInfo.id + ", realStatus = " + downloadInfo.realStatus + ", return, " + this)
                        return
                    }
                }
            }
            // A task the engine is already running is left alone, so calling start() twice does
            // not queue a duplicate download.
            if (downloadInfo.isDownloadingStatus &&
                Downloader.getInstance(config.context).isDownloading(downloadInfo.id)
            ) {
                Timber.e("DownloadTask, start(), is downloading, realStatus = " + downloadInfo.realStatus + ", return, " + this)
                return
            }
        }

        Timber.w("DownloadTask, start(), start new task, $this")

        var task = Downloader
            .with(config.context)
        task.url(config.url)
        task.taskKey(config.taskKey)
        // Backup URLs are only set when the list is non-null and has at least one entry.
        if (config.urlList != null && config.urlList?.size != 0) {
            task.backUpUrls(config.urlList)
        }

        val nameMissing = config.fileName.isNullOrEmpty()
        // Without a configured name the last URL path segment is used, so a path ending in
        // /files/a.zip gives a.zip; a missing segment or a parse error falls back to "filename"
        // plus the current time in milliseconds.
        if (nameMissing) {
            try {
                val uri = Uri.parse(config.url)
                val fileName = uri.lastPathSegment ?: ("filename" + System.currentTimeMillis())
                task.name(fileName)
            } catch (t: Throwable) {
                task.name("filename" + System.currentTimeMillis())
                Timber.e("DownloadTask, start(), parseNameFailed, errorMsg is " + t.message)
            }
        } else {
            task.name(config.fileName)
        }

        task.savePath(savePath)

        val md5Exists = !config.md5Value.isNullOrEmpty()
        if (md5Exists) {
            task.md5(config.md5Value)
        }

        task.minProgressTimeMsInterval(1000)

        // A negative configured count means use the global "retry_count" setting, defaulting to 3,
        // and the result is capped at 10: -1 gives 3, 25 gives 10.
        var retryCount = config.retryCount
        if (retryCount < 0) {
            retryCount =
                DownloadSetting.getGlobalSettings().optInt("retry_count", 3)
        }

        val retryCountLimit = 10
        retryCount = retryCountLimit.coerceAtMost(retryCount)
        Timber.i("DownloadTask#start, retryCount = $retryCount")
        task.retryCount(retryCount)

        // Engine callbacks go to internalListener, which updates statusInfo before forwarding to
        // the subscribed listener.
        task.mainThreadListener(internalListener)
        task.monitorScene("GSDK")
        task.needSDKMonitor(true)
        task.expectFileLength(config.expectFileLength)
        task.onlyWifi(config.onlyWifi)
        task.throttleNetSpeed(config.throttleNetSpeed)

        // With preCheckFileLength true and autoResume false this builds
        // {"force_check_file_length":1,"auto_resume":0}, registered under downloadId and also
        // attached to the task.
        val downloadSetting = buildDownloadSetting(config)
        DownloadSetting.addTaskDownloadSetting(downloadId, downloadSetting)
        task.downloadSetting(downloadSetting)

        val downloadId = task.download()
        Timber.w("DownloadTask, start(), doDownload, task id: " + downloadId + ", " + this)
    }

    override fun pause() {
        Timber.w("DownloadTask, pause(), $this")

        Downloader.getInstance(config.context).pause(downloadId)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadTask, delete(" + deleteFile + "), " + this)

        Downloader.getInstance(config.context).cancel(downloadId, deleteFile)
    }

    /**
     * Returns null when the engine has no record; otherwise returns the same statusInfo object the
     * listener receives, so later callbacks keep changing what the caller holds.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(downloadId)
        var statusInfo: DownloadStatusInfo? = null
        if (downloadInfo != null) {
            statusInfo = this.statusInfo
            val downloadStatus = DownloadHelper.mapDownloadStatus(downloadInfo.status)

            val baseException = downloadInfo.failedException
            // Error fields are filled only when the mapped status is 3 and an exception is
            // present; every other case goes through updateStatus, which resets them to 0 and "".
            val hasException = downloadStatus == 3 && baseException != null
            if (hasException) {
                val errorData = DownloadHelper.toErrorData(baseException!!)
                updateStatusInfo(
                    downloadStatus,
                    downloadInfo,
                    errorData.errorCode,
                    errorData.errorMsg,
                    baseException.errorCode,
                    baseException.errorMessage
                )
            } else {
                updateStatus(downloadStatus, downloadInfo)
            }
        }
        return statusInfo
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        // Stored in the config so a later start() uses the new limit, and also applied to the
        // running download.
        config.throttleNetSpeed = throttleNetSpeed
        Downloader.getInstance(config.context)
            .setThrottleNetSpeed(downloadId, throttleNetSpeed)
    }

    /**
     * The internal listener is re-attached only to a live record; the caller's listener is stored
     * either way, so it receives callbacks once a task starts.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadTask, subscribe, $this")

        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(downloadId)
        if (downloadInfo != null && !Downloader
                .getInstance(config.context)
                .isDownloadSuccessAndFileNotExist(downloadInfo)
        ) {
            Downloader.getInstance(config.context).setMainThreadListener(
                downloadId,
                internalListener,
                false
            )
        }
        listener = downloadListener
    }

    fun unSubscribe() {
        Timber.w("DownloadTask, unSubscribe, $this")

        listener = null
    }

    override fun setOnlyWifi(onlyWifi: Boolean) {
        // Saved in the config for future start() calls and copied onto the existing record when
        // there is one.
        config.onlyWifi = onlyWifi
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(downloadId)
        if (downloadInfo != null) {
            downloadInfo.setOnlyWifi(onlyWifi)
        }
    }

    /**
     * Built once per instance; all callbacks mutate the shared statusInfo and check listener for
     * null each time, so unSubscribe() takes effect on the next callback.
     */
    private val internalListener: AbsDownloadListener = object : AbsDownloadListener() {
        override fun onStart(downloadInfo: DownloadInfo) {
            Timber.w(
                "DownloadTask, onStart, status = " + downloadInfo.realStatus
                        + ", curBytes = " + downloadInfo.curBytes
                        + ", totalBytes = " + downloadInfo.totalBytes
                        + ", DownloadTask(id = " + downloadId + ", url = " + config.url + ")"
            )
            super.onStart(downloadInfo)
            // Resets the speed baseline, so the updateStatus call below sees no new bytes and
            // reports a speed of 0.
            lastUpdateTime = System.currentTimeMillis()
            lastBytes = downloadInfo.curBytes
            updateStatus(1, downloadInfo)
            if (listener != null) {
                listener!!.onStart(statusInfo)
            }
        }

        override fun onProgress(downloadInfo: DownloadInfo) {
            super.onProgress(downloadInfo)
            statusInfo.status = 1
            statusInfo.currentUrl = downloadInfo.connectionUrl
            statusInfo.downloadedSize = downloadInfo.curBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            // With totalBytes 0 the previous progress is kept; otherwise 250 of 1000 bytes gives
            // 0.25.
            if (downloadInfo.totalBytes != 0L) {
                statusInfo.progress =
                    (downloadInfo.curBytes.toDouble() / downloadInfo.totalBytes).toFloat()
            }
            statusInfo.downloadSpeed = calculateSpeed(downloadInfo)
            if (listener != null) {
                listener!!.onProgress(statusInfo)
            }
        }

        override fun onSuccessed(downloadInfo: DownloadInfo) {
            Timber.w(
                "DownloadTask, onSuccessed, status = " + downloadInfo.realStatus
                        + ", curBytes = " + downloadInfo.curBytes
                        + ", totalBytes = " + downloadInfo.totalBytes
                        + ", DownloadTask(id = " + downloadId + ", url = " + config.url + ")"
            )
            super.onSuccessed(downloadInfo)
            updateStatus(2, downloadInfo)
            // Forced to 1 because updateStatus leaves the old progress when totalBytes is 0.
            statusInfo.progress = 1f
            if (listener != null) {
                listener!!.onSuccess(statusInfo)
            }
            DownloadHelper.reportDownloadStatus(0, downloadInfo.getConnectionUrl())
        }

        override fun onPause(downloadInfo: DownloadInfo?) {
            super.onPause(downloadInfo)
            // A repeated pause callback is ignored once status is 4, so the listener sees onPause
            // only once per pause; super still runs first.
            if (statusInfo.status == 4) {
                Timber.w("DownloadTask, onPause, already pause status, return, DownloadTask(id = " + downloadId + ", url = " + config.url + ")")
                return
            }
            Timber.w(
                "DownloadTask, onPause, status = " + downloadInfo?.realStatus
                        + ", curBytes = " + downloadInfo?.curBytes
                        + ", totalBytes = " + downloadInfo?.totalBytes
                        + ", DownloadTask(id = " + downloadId + ", url = " + config.url + ")"
            )
            updateStatus(4, downloadInfo)
            if (listener != null) {
                listener!!.onPause(statusInfo)
            }
        }

        override fun onCanceled(downloadInfo: DownloadInfo?) {
            Timber.w(
                "DownloadTask, onCanceled, status = " + downloadInfo?.realStatus
                        + ", curBytes = " + downloadInfo?.curBytes
                        + ", totalBytes = " + downloadInfo?.totalBytes
                        + ", DownloadTask(id = " + downloadId + ", url = " + config.url + ")"
            )
            super.onCanceled(downloadInfo)
            // Cancellation is reported to the listener through onDelete.
            updateStatus(5, downloadInfo)
            if (listener != null) {
                listener!!.onDelete(statusInfo)
            }
        }

        override fun onFailed(downloadInfo: DownloadInfo, e: BaseException) {
            Timber.e(
                "DownloadTask, onFailed, status = " + downloadInfo.realStatus
                        + ", errorCode = " + e.errorCode
                        + ", errorMsg = " + e.errorMessage
                        + ", curBytes = " + downloadInfo.curBytes
                        + ", totalBytes = " + downloadInfo.totalBytes
                        + ", DownloadTask(id = " + downloadId + ", url = " + config.url + ")"
            )
            super.onFailed(downloadInfo, e)
            DownloadHelper.reportDownloadStatus(1, downloadInfo.getConnectionUrl(), e.getErrorCode(), e.getErrorMessage())
            val downloadStatus = 3
            // The helper's mapped code and message go in the main error fields, while the engine's
            // raw code and message go in the extra fields.
            val errorData = DownloadHelper.toErrorData(e)
            updateStatusInfo(
                downloadStatus, downloadInfo, errorData.errorCode,
                errorData.errorMsg, e.errorCode, e.errorMessage
            )
            if (listener != null) {
                listener!!.onFailed(statusInfo)
            }
        }

    }

    /**
     * Clears every field to a failed, empty state with code 1100, then copies url, fileName and
     * filePath from the config when it is not null; taskId is left unchanged.
     */
    private fun failWithoutFilePath(config: DownloadConfig?, listener: IDownloadListener?) {
        statusInfo.url = ""
        statusInfo.status = 3
        statusInfo.progress = 0f
        statusInfo.currentUrl = ""
        statusInfo.filePath = ""
        statusInfo.fileName = ""
        statusInfo.errorCode = 1100
        statusInfo.errorMsg = "error_no_file_path"
        statusInfo.downloadedSize = 0
        statusInfo.totalSize = 0
        statusInfo.extraErrorCode = 0
        statusInfo.extraErrorMsg = ""
        statusInfo.downloadSpeed = 0
        if (config != null) {
            statusInfo.url = config.url
            statusInfo.fileName = config.fileName
            statusInfo.filePath = config.filePath
            statusInfo.currentUrl = config.url
        }
        if (listener != null) {
            listener.onFailed(statusInfo)
        }
    }

    private fun buildDownloadSetting(config: DownloadConfig): JSONObject {
        val settingJson = JSONObject()
        settingJson.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)
        settingJson.put("auto_resume", if (config.autoResume) 1 else 0)
        return settingJson
    }

    // Status codes reported to listeners: 1 running, 2 success, 3 failed, 4 paused, 5 deleted.
    private fun updateStatus(status: Int, downloadInfo: DownloadInfo?) {
        updateStatusInfo(status, downloadInfo, 0, "", 0, "")
    }

    /**
     * A null downloadInfo, possible in onPause and onCanceled, updates only taskId, status and the
     * error fields, so the other fields keep their previous values.
     */
    private fun updateStatusInfo(
        status: Int,
        downloadInfo: DownloadInfo?,
        errorCode: Int,
        errorMsg: String?,
        extraErrorCode: Int,
        extraErrorMsg: String?
    ) {
        statusInfo.taskId = taskId
        statusInfo.status = status
        if (downloadInfo != null) {
            statusInfo.url = downloadInfo.url
            statusInfo.currentUrl = downloadInfo.connectionUrl
            statusInfo.filePath = downloadInfo.savePath
            statusInfo.fileName = downloadInfo.name
            statusInfo.downloadedSize = downloadInfo.curBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            if (downloadInfo.totalBytes != 0L) {
                statusInfo.progress =
                    (downloadInfo.curBytes.toDouble() / downloadInfo.totalBytes).toFloat()
            }
            statusInfo.downloadSpeed = calculateSpeed(downloadInfo)
        }
        statusInfo.errorCode = errorCode
        statusInfo.errorMsg = errorMsg
        statusInfo.extraErrorCode = extraErrorCode
        statusInfo.extraErrorMsg = extraErrorMsg
    }

    private fun calculateSpeed(downloadInfo: DownloadInfo): Long {
        val currentDownloadBytes = downloadInfo.curBytes
        val currentTimestamp = System.currentTimeMillis()
        // The first call only records a baseline and returns 0. After that, 500000 new bytes over
        // 250 ms gives 500000 / 250 * 1000 = 2000000 bytes per second, and equal timestamps give
        // 0.
        if (lastUpdateTime == 0L) {
            lastBytes = currentDownloadBytes
            lastUpdateTime = currentTimestamp
            return 0
        }
        val bytesDiff = (currentDownloadBytes - lastBytes).toFloat()
        val timeDiff = (currentTimestamp - lastUpdateTime).toFloat()
        lastBytes = currentDownloadBytes
        lastUpdateTime = currentTimestamp
        return if (timeDiff == 0f) 0 else (bytesDiff / timeDiff * 1000f).toLong()
    }


    /**
     * Used by every log line in this class to identify the task by downloadId and URL.
     */
    override fun toString(): String {
        return "DownloadTask(id=$downloadId, url=${config.url})"
    }


}
