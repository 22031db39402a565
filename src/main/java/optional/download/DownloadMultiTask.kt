/*
 * Runs a list of download configs as one grouped download, running at most a fixed number of
 * sub-tasks at once and queueing the rest. start() turns configs into sub-tasks and starts them,
 * and a shared internal listener receives every sub-task event. That listener folds per-task byte
 * counts into one DownloadMultiStatusInfo, moves finished tasks out, and starts the next queued
 * config. A repeating Handler tick recomputes progress and speed and restarts stalled tasks. State
 * changes are forwarded to the multi listener and the notification helper through one dispatcher,
 * and start, pause, success, cancel and failure are reported as monitor events.
 */
package optional.download

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import org.json.JSONObject
import timber.log.Timber
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

/**
 * 一个Task包含多个子Task，被执行的顺序按add配置的顺序
 *
 * 1.多任务同时开始执行，会设置单独子任务的设置限速。
 * 2.多任务失败会暂停所有执行中的子任务
 *
 */
class DownloadMultiTask constructor(multiConfig: DownloadMultiConfig) :
    IDownloadMultiTask {

    /**
     * Source of the sub-task configs; the group id, app context and total size are all derived
     * from it on first use.
     */
    var multiConfig: DownloadMultiConfig = multiConfig

    /**
     * Taken from the first config when there is one; otherwise it falls back to the main internal
     * service, which may yield null and leave the notifier null.
     */
    private val appContext by lazy {
        if (this.multiConfig.configList.isEmpty()) {
            ModuleManager.getService(IMainInternalService::class.java)?.appContext
        } else {
            this.multiConfig.configList[0].context
        }
    }

    //多任务的id，唯一
    override fun getId(): String {
        return groupId.toString()
    }
    private var started = false
    /**
     * Lazily hashed from the whole config list, so the id reflects the list as it was on first
     * access.
     */
    private val groupId by lazy { DownloadHelper.hashDownloadConfigs(this.multiConfig.configList) }
    private val downloadService: IDownloadService by lazy { DownloadServiceProvider.getDownloadService() }
    /**
     * Cap on concurrently running sub-tasks; enqueueConfigs creates tasks for the first maxRunning
     * configs and queues the rest.
     */
    private val maxRunning by lazy { MultiTaskCountProvider.getMultiTaskCount() }
    /**
     * Milliseconds between progress ticks; calculateSpeed divides 1000 by it to size its sample
     * window.
     */
    private val sampleInterval by lazy{ ProgressIntervalProvider.getProgressIntervalTime() }
    /**
     * Keyed by task id; holds created tasks until they succeed, and its size is the divisor when
     * splitting the throttle speed.
     */
    private val downloadingTasks = ConcurrentHashMap<String, IDownloadTask>()
    /**
     * FIFO of configs not yet turned into tasks; onSuccess polls one each time a task finishes.
     */
    private val pendingConfigs = LinkedBlockingQueue<DownloadConfig>()

    //已完成的任务
    private val finishedTasks = ConcurrentHashMap<String, IDownloadTask>()

    //存储每个子任务Task目前进度
    private val downloadedSizes = ConcurrentHashMap<String, Long>()

    //用于计算速度
    private val speedSamples = LinkedBlockingQueue<Long>()
    /**
     * Per-file callbacks, forwarded raw from each sub-task before the group bookkeeping runs.
     */
    private var downloadListener: IDownloadListener? = null
    private var multiListener: IDownloadMultiListener? = null

    private val multiStatus = DownloadMultiStatusInfo()
    private val notifier by lazy {
        appContext?.let { context -> DownloadNotificationListener(context, groupId) }
    }
    /**
     * Built with no explicit Looper, so it is bound to the Looper of the thread that constructs
     * this object, and progress ticks run there.
     */
    private val handler = Handler()
    /**
     * Total downloaded size at the previous tick; calculateSpeed derives each interval's byte
     * delta from it.
     */
    private var lastDownloadedSize = 0L
    /**
     * Wall time of the last sub-task onProgress; the tick uses it to detect a stall of more than 3
     * seconds.
     */
    private var lastProgressTime = 0L

    //记录已出现的配置id，可能有id相同的配置
    private val seenConfigIds = HashSet<Int>()
    /**
     * Set once setThrottleNetSpeed has been called, so tasks started later also get a throttle;
     * cleared only by resetState.
     */
    private var isThrottle = false
    private var isOnlyWifi = false

    private var onlyWifi = false//是否是只有wifi下才可以下载
    private var throttleNetSpeed = 0L//更新子任务的网速

    /**
     * Subscribed to every sub-task in startTask; turns per-file events into group state.
     */
    private val internalListener = object : IDownloadListener {
        override fun onStart(statusInfo: DownloadStatusInfo) {
            downloadListener?.onStart(statusInfo)
            // onStart also feeds the size, so a resumed task's existing bytes are counted before
            // its first progress event.
            onTaskProgress(statusInfo)
        }

        override fun onPause(statusInfo: DownloadStatusInfo) {
            downloadListener?.onPause(statusInfo)
        }

        override fun onDelete(statusInfo: DownloadStatusInfo) {
            downloadListener?.onDelete(statusInfo)
        }

        override fun onProgress(statusInfo: DownloadStatusInfo) {
            lastProgressTime = System.currentTimeMillis()
            downloadListener?.onProgress(statusInfo)
            onTaskProgress(statusInfo)
        }

        override fun onSuccess(statusInfo: DownloadStatusInfo) {
            downloadListener?.onSuccess(statusInfo)
            onTaskProgress(statusInfo)

            // Locked so moving a task to finishedTasks and pulling the next config cannot
            // interleave with a throttle split in startTask.
            synchronized(downloadingTasks) {
                val task = downloadingTasks[statusInfo.taskId]
                task?.let {
                    // A repeated success for the same id is not counted twice toward
                    // downloadedFilesCount.
                    if (!finishedTasks.contains(statusInfo.taskId)) {
                        finishedTasks[statusInfo.taskId] = it
                        afterTaskFinished()
                    }
                    downloadingTasks.remove(statusInfo.taskId)
                    // Keeps the running count steady: each finished task is replaced by one
                    // pending config, if any remain.
                    val nextConfig = pendingConfigs.poll()
                    if (nextConfig != null) {
                        val newTask = createTask(nextConfig)
                        startTask(newTask)
                    }
                }
            }

            // Checked after the lock is released; this fires group success only when no running or
            // pending work remains.
            justInvokeWhenNoTasksLeft(statusInfo)
        }

        override fun onFailed(statusInfo: DownloadStatusInfo) {
            cancelScheduledUpdates()
            downloadListener?.onFailed(statusInfo)
            // The return inside this inline block exits onFailed entirely, so the report and the
            // pausing of other tasks happen only for the first failure while status stays 3.
            synchronized(multiStatus) {
                // 3: 失败
                if (multiStatus.status == 3) {
                    return
                }
                multiStatus.status = 3
                multiStatus.failedStatusInfo = statusInfo
                dispatcher.onMultiFailed(multiStatus)
                Timber.e("DownloadMultiTask, onMultiFailed, multiStatus = %s, %s", multiStatus, this)
            }
            reportFailure()

            // On the first failure every other running sub-task is paused, so the group stops as a
            // whole.
            downloadingTasks.values.forEach {
                it.pause()
            }
        }
    }

    /**
     * Single fan-out point so every group state change reaches both the external multi listener
     * and the notifier.
     */
    private val dispatcher = object : IDownloadMultiListener {
        override fun onMultiStart(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiStart(multiStatusInfo)
            notifier?.onMultiStart(multiStatusInfo)

        }

        override fun onMultiPause(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiPause(multiStatusInfo)
            notifier?.onMultiPause(multiStatusInfo)
        }

        override fun onMultiDelete(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiDelete(multiStatusInfo)
            notifier?.onMultiDelete(multiStatusInfo)
        }

        override fun onMultiProgress(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiProgress(multiStatusInfo)
            notifier?.onMultiProgress(multiStatusInfo)
        }

        override fun onMultiSuccess(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiSuccess(multiStatusInfo)
            notifier?.onMultiSuccess(multiStatusInfo)
        }

        override fun onMultiFailed(multiStatusInfo: DownloadMultiStatusInfo) {
            multiListener?.onMultiFailed(multiStatusInfo)
            notifier?.onMultiFailed(multiStatusInfo)
        }
    }


    /**
     * Disables auto-resume on each config and registers the task as downloading at once, so later
     * throttle splits include it.
     */
    private fun createTask(config: DownloadConfig): IDownloadTask {
        config.autoResume = false
        val task = downloadService.obtainDownloadTask(config) as DownloadTask
        downloadingTasks[task.id] = task
        return task
    }

    /**
     * Guarded by started so a restart after pause reuses the existing tasks instead of creating
     * duplicates; delete clears the flag through resetState.
     */
    private fun enqueueConfigs() {
        if (!started) {
            started = true
            val configList = multiConfig.configList
            val count = configList.size
            for (i in 0 until count) {
                val config = configList[i]
                val id = DownloadHelper.getDownloadId(config)
                // For example, if configs 0 and 2 share id 7, config 2 gets taskKey "7_2" so the
                // two tasks stay distinct.
                if (seenConfigIds.contains(id)) {
                    //id重复时用序号区分taskKey
                    config.taskKey = "${id}_$i"

                }
                seenConfigIds.add(id)
                if (i < maxRunning) {
                    createTask(config)
                } else {
                    pendingConfigs.offer(config)
                }
            }
        }
    }

    override fun start() {
        Timber.w("DownloadMultiTask, start(), %s", this)
        enqueueConfigs()
        // Starts every created task, including paused ones when start follows pause.
        downloadingTasks.values.forEach {
            startTask(it)
        }
        multiStatus.showNotification = multiConfig.showNotification
        var notificationName = multiConfig.notificationName
        if (TextUtils.isEmpty(notificationName)) {
            notificationName = DownloadHelper.getAppName(appContext)
        }
        // Computed only while still zero, so a restart keeps the earlier total; it sums the
        // expected lengths, so it is only as accurate as those values.
        if (multiStatus.totalSize == 0L) {
            var sum = 0L
            multiConfig.configList.forEach { config ->
                sum += config.expectFileLength
            }
            multiStatus.totalSize = sum
        }
        multiStatus.notificationName = notificationName
        // 1: 下载中
        multiStatus.status = 1
        multiStatus.failedStatusInfo = null
        if (multiStatus.totalFilesCount == 0) {
            multiStatus.totalFilesCount = multiConfig.configList.size
        }
        dispatcher.onMultiStart(multiStatus)
        Timber.w("DownloadMultiTask, onMultiStart, multiStatus = %s, %s", multiStatus, this)

        reportStatus("download_start")

        // With nothing created, for example an empty config list, the group reports success at
        // once and no tick is scheduled.
        if (downloadingTasks.isEmpty()) {
            Timber.w("DownloadMultiTask, start(), downloadingTasks is empty, return, %s", this)
            // 2: 成功
            multiStatus.status = 2
            dispatcher.onMultiSuccess(multiStatus)
            reportStatus("download_success")
            return
        }

        // Begins the periodic tick; the first tick runs after one sampleInterval.
        scheduleProgressUpdates()
    }

    override fun pause() {
        Timber.w("DownloadMultiTask, pause(), %s", this)
        // Stops ticks first so a pending tick cannot set status back to 1 after the pause.
        cancelScheduledUpdates()
        downloadingTasks.values.forEach {
            it.pause()
        }
        // 4: 暂停
        multiStatus.status = 4
        multiStatus.downloadSpeed = 0L
        dispatcher.onMultiPause(multiStatus)
        Timber.w("DownloadMultiTask, onMultiPause, multiStatus = %s, %s", multiStatus, this)

        reportStatus("download_pause")
    }

    /**
     * Deletes finished tasks as well as running ones, then clears all bookkeeping so a later start
     * re-enqueues every config.
     */
    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadMultiTask, delete(%s), %s", deleteFile, this)
        cancelScheduledUpdates()
        downloadingTasks.values.forEach {
            it.delete(deleteFile)
        }
        finishedTasks.values.forEach {
            it.delete(deleteFile)
        }
        // 5: 已删除
        multiStatus.status = 5
        // Only the progress fields are zeroed; totalSize and totalFilesCount are kept and are not
        // recomputed on the next start.
        multiStatus.downloadedSize = 0
        multiStatus.downloadedFilesCount = 0
        multiStatus.progress = 0f
        multiStatus.downloadSpeed = 0
        dispatcher.onMultiDelete(multiStatus)
        Timber.w("DownloadMultiTask, onMultiDelete, multiStatus = %s, %s", multiStatus, this)

        reportStatus("download_cancel")

        resetState()
    }


    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        isThrottle = true
        this.throttleNetSpeed = throttleNetSpeed
        // The limit is split evenly over running tasks: 1000 with 4 tasks gives 250 each; -1 is
        // passed unchanged to every task.
        val speed =
            if (throttleNetSpeed != -1L && downloadingTasks.isNotEmpty()) throttleNetSpeed / downloadingTasks.size else throttleNetSpeed
        downloadingTasks.values.forEach {
            it.setThrottleNetSpeed(speed)
        }
    }

    /**
     * @param onlyWifi 设置只有在wifi下才可以下载
     */
    override fun setOnlyWifi(onlyWifi: Boolean) {
        // Remembered so tasks created from the pending queue later receive the same Wi-Fi rule.
        isOnlyWifi = true
        this.onlyWifi = onlyWifi
        downloadingTasks.values.forEach {
            it.setOnlyWifi(onlyWifi)
        }
    }

    private fun startTask(task: IDownloadTask) {
        if (isThrottle) {
            synchronized(downloadingTasks) {
                // Same split as setThrottleNetSpeed; the new task is already in downloadingTasks,
                // so it counts in the divisor.
                val speed = if (throttleNetSpeed != -1L && downloadingTasks.isNotEmpty()) {
                    throttleNetSpeed / downloadingTasks.size
                } else throttleNetSpeed
                task.setThrottleNetSpeed(speed)
            }
        }
        if (isOnlyWifi) {
            task.setOnlyWifi(onlyWifi)
        }
        // Subscribing before start means the first onStart reaches internalListener.
        task.subscribe(internalListener)
        task.start()
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadMultiTask, subscribe(), %s", this)
        this.downloadListener = downloadListener
    }

    override fun unSubscribe() {
        Timber.w("DownloadMultiTask, unSubscribe(), %s", this)
        this.downloadListener = null
    }

    private var activeTime = 0L
    private var downloadedBytes = 0L

    private var lastSampleTime = 0L
    /**
     * 子任务更新进度时，开始触发更新总任务
     */
    @Synchronized
    private fun onTaskProgress(statusInfo: DownloadStatusInfo) {
        val size = statusInfo.downloadedSize
        val lastSize = downloadedSizes[statusInfo.taskId]
        // A task's first report adds its whole size to the group total, e.g. a resumed file at 5
        // MB adds 5 MB.
        var diff = if (lastSize != null) size - lastSize else size
        multiStatus.downloadedSize += diff
        // For speed reporting the first report counts as 0, so bytes present before this run are
        // not counted as downloaded now.
        diff = if (lastSize != null) size - lastSize else 0
        downloadedBytes += diff //本次下载的字节数，用于上报速度
        downloadedSizes[statusInfo.taskId] = size
    }

    /**
     * Removes any earlier tick and resets the speed baseline, so bytes counted before the restart
     * do not appear as one burst.
     */
    private fun scheduleProgressUpdates() {
        cancelScheduledUpdates()
        lastDownloadedSize = multiStatus.downloadedSize

        handler.postDelayed(object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                // 超过3秒没有进度时重启子任务
                if (multiStatus.status == 1 && lastProgressTime > 0 && now - lastProgressTime > 3000L) {
                    if (restartFlag) {
                        Timber.w("DownloadMultiTask, onMultiProgress, restart tasks")
                        restartFlag = false
                        downloadingTasks.values.forEach {
                            it.start()
                        }
                    }

                } else {
                    restartFlag = true
                }


                // Sums wall time between ticks while ticking; reportStatus divides bytes by it to
                // get the average speed.
                if (lastSampleTime > 0) {
                    activeTime += now - lastSampleTime
                }

                lastSampleTime = now
                // Each tick marks the group as downloading; this is why pause and failure stop the
                // ticks before changing status.
                multiStatus.status = 1
                if (multiStatus.totalSize != 0L) {
                    val progress =
                        (multiStatus.downloadedSize * 1.0 / multiStatus.totalSize).toFloat()
                    // Capped because first reports can over-count: 600 downloaded of a 500 total
                    // would otherwise show 1.2.
                    val newProgress = min(
                        progress,
                        1.0f
                    ) // 进度不超过1
                    multiStatus.progress = newProgress
                }
                multiStatus.downloadSpeed = calculateSpeed()
                dispatcher.onMultiProgress(multiStatus)
                // Reschedules itself, so ticks continue until cancelScheduledUpdates removes them.
                handler.postDelayed(this, sampleInterval)
            }
        }, sampleInterval)
    }

    private var restartFlag = false
    private fun cancelScheduledUpdates() {
        // A null token removes every callback and message on this handler, which stops the
        // self-rescheduling tick.
        handler.removeCallbacksAndMessages(null)
    }

    private fun justInvokeWhenNoTasksLeft(statusInfo: DownloadStatusInfo) {
        synchronized(multiStatus) {
            // Success fires once, only when nothing is running or pending and status is not
            // already 2.
            if (multiStatus.status != 2 && downloadingTasks.isEmpty() && pendingConfigs.isEmpty()) {
                cancelScheduledUpdates()
                multiStatus.status = 2
                multiStatus.progress = 1.0f
                multiStatus.downloadSpeed = 0
                dispatcher.onMultiSuccess(multiStatus)
                Timber.w(
                    "DownloadMultiTask, onMultiSuccess, multiStatus = %s, %s",
                    multiStatus,
                    internalListener
                )

                reportStatus("download_success")
            }
        }
    }

    private fun afterTaskFinished() {
        synchronized(multiStatus) {
            multiStatus.downloadedFilesCount++
        }
    }

    private fun calculateSpeed(): Long {
        val totalSizeNow: Long = multiStatus.downloadedSize
        val delta = totalSizeNow - lastDownloadedSize
        lastDownloadedSize = totalSizeNow
        // Keeps about one second of per-interval deltas: with a 500 ms interval it keeps 2
        // samples, and deltas 1000 and 3000 give (4000 * 2) / 2 = 4000 B/s.
        val sampleCount = 1000 / sampleInterval
        if (speedSamples.size >= sampleCount) {
            speedSamples.poll()
        }
        speedSamples.offer(delta)
        var sum: Long = 0
        for (speed in speedSamples) {
            sum += speed
        }
        return if (speedSamples.isEmpty()) {
            0
        } else sum * sampleCount / speedSamples.size
        // 不要使用 speedSamples.size() 代替 sampleCount，因为单位是 B/s 而不是 B/interval
    }

    /**
     * Returns all run state to its initial values so a later start behaves like a first start;
     * group listeners and multiStatus totals are kept.
     */
    private fun resetState() {
        downloadedSizes.clear()
        speedSamples.clear()

        throttleNetSpeed = 0L
        isThrottle = false

        onlyWifi = false
        isOnlyWifi = false

        lastDownloadedSize = 0L

        lastProgressTime = 0L
        started = false

        downloadingTasks.clear()
        finishedTasks.clear()
        pendingConfigs.clear()

        lastSampleTime = 0L

        activeTime = 0L
        downloadedBytes = 0L

        seenConfigIds.clear()
    }

    override fun unSubscribeMulti() {
        Timber.w("DownloadMultiTask, unSubscribeMulti(), %s", this)
        this.multiListener = null
    }

    override fun subscribeMulti(downloadMultiListener: IDownloadMultiListener) {
        Timber.w("DownloadMultiTask, subscribeMulti(), %s", this)
        this.multiListener = downloadMultiListener
    }

    /**
     * Returns the live status object rather than a copy, so its fields change as the download
     * proceeds.
     */
    override fun queryDownloadInfo(): DownloadMultiStatusInfo {
        return multiStatus
    }

    /**
     * Shared base for the monitor events: sizes, file counts, and the current Wi-Fi and throttle
     * settings.
     */
    private fun buildStatsJson(): JSONObject {
        val json = JSONObject()
        json.put("downloaded_size", multiStatus.downloadedSize)
        json.put("total_size", multiStatus.totalSize)
        json.put("downloaded_files_count", multiStatus.downloadedFilesCount)
        json.put("total_files_count", multiStatus.totalFilesCount)
        json.put("only_wifi", onlyWifi)
        json.put("throttle_net_speed", throttleNetSpeed)
        return json
    }

    private fun reportStatus(status: String) {
        val json = buildStatsJson()
        json.put("status", status)
        if ("download_success" == status) {
            json.put(
                "download_speed",
                if (activeTime == 0L) 0f else downloadedBytes * 1000f / (activeTime * 1024f * 1024f)
            )
        }
        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent("download_multi_common", json, null, null)
    }

    /**
     * Uses the failed sub-task's details when they are set; otherwise only the base stats are
     * sent.
     */
    private fun reportFailure() {
        val json = buildStatsJson()
        val failedStatusInfo = multiStatus.failedStatusInfo
        if (failedStatusInfo != null) {
            json.put("status", failedStatusInfo.errorCode.toString())
            json.put("error_msg", failedStatusInfo.errorMsg)
            json.put("extra_status", failedStatusInfo.extraErrorCode.toString())
            json.put("extra_error_msg", failedStatusInfo.extraErrorMsg)
            json.put("url", failedStatusInfo.url)
            json.put("file_path", failedStatusInfo.filePath)
            json.put("file_name", failedStatusInfo.fileName)
        }

        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent("download_multi_failed", json, null, null)
    }

    override fun toString(): String {
        return "DownloadMultiTask(id=${this.getId()})"
    }
}
