/*
 * Wraps a downloader library behind IDownloadService, initializing it lazily and keeping one task
 * object per download id so repeated calls for the same download reuse it. Each URL-based
 * operation builds a config from the stored context and goes through obtainDownloadTask.
 * Initialization, through initDownloadMonitor or checkInit, sets mContext and registers a settings
 * listener. That listener fills in default keys and publishes the result to DownloadSettingsStore,
 * and the Downloader is started with DownloadSettingsProvider reading that store. The task-count
 * limit is clamped and mirrored into the library's shared thread pool.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder
import g.wrapper.news_common.settings_manager_v2.b
import g.wrapper.news_common.settings_manager_v2.c
import g.wrapper.news_common.settings_manager_v2.g_2
import g.wrapper.news_common.settings_manager_v2.m
import optional.download.DownloadHelper
import optional.download.DownloadHttpServiceImpl
import optional.download.DownloadMonitorManager
import optional.download.DownloadMultiTask
import optional.download.DownloadSettingsStore
import optional.download.DownloadTask
import optional.download.SettingsProvider
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

class DownloadService() :  IDownloadService {

  companion object {
    const val TAG = "DownloadService"

    const val SETTINGS_ID = "gsdk_download_config"
    // 上报域名
    const val AMERICA_DOMAIN = "metrics-us.example"
    const val SINGAPORE_DOMAIN = "metrics-sg.example"
    /**
     * Kept in the companion, so one flag covers every DownloadService instance; checkInit and
     * initDownloadMonitor both set it.
     */
    private var isInit = false
  }


  private var mIndividualManager: b? = null
  /**
   * Requested number of concurrent downloads: 5 until settings or a caller change it, and clamped
   * to 1..20 by setDownlodingTaskCountMax.
   */
  private val downloadingTaskCountMax = AtomicInteger(5)

  /**
   * 存储正在进行的下载任务
   */
  private val mDownloadTaskMap: ConcurrentHashMap<Int, IDownloadTask> = ConcurrentHashMap()
  /**
   * Multi-task counterpart of the map above, keyed by DownloadHelper.hashDownloadConfigs of the
   * config list.
   */
  private val mDownloadMultiTaskMap: ConcurrentHashMap<Int, IDownloadMultiTask> = ConcurrentHashMap()

  /**
   * Set by init, or by the first startDownload if still null; while it is null the URL-only
   * operations do nothing.
   */
  private var mContext: Context? = null

  /**
   * Runs init whether or not checkInit already did, then marks the service initialized.
   */
  fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
    Timber.i("DownloaderInitTest, DownloadService#initDownloadMonitor")
    init(app, sdkConfig)
    isInit = true
  }

  private val mSettingsUpdateListener: g_2 = object : g_2 {
    override fun a(settingsData: m?) {
      // On null data nothing is applied, and whatever DownloadSettingsStore held before stays in
      // place.
      if (settingsData == null) {
        Timber.e(TAG, "get download settings failed, settingsData is null")
        mIndividualManager?.a(this)
        return
      }

      try {
        var settingsJson = settingsData.a().optJSONObject(SETTINGS_ID)
        // 如果“gsdk_download_config”为null，用默认的
        if (settingsJson == null) {
          settingsJson = JSONObject()
        }
        // Each default is written only when its key is absent, so values from the received
        // settings win over these.
        putSetting(settingsJson, "setting_tag", "GSDK")
        putSetting(settingsJson, "monitor_download_connect", 1)
        putSetting(settingsJson, "monitor_download_io", 1)
        putSetting(settingsJson, "download_failed_check_net", 1)
        putSetting(settingsJson, "opt_network_check", 1)
        putSetting(settingsJson, "opt_file_exist_check", 1)
        putSetting(settingsJson, "sync_strategy", 1)
        putSetting(settingsJson, "sync_interval_ms_fg", 10000)
        putSetting(settingsJson, "sync_interval_ms_bg", 4000)
        putSetting(settingsJson, "flush_buffer_size_byte", 64 * 1024)
        putSetting(settingsJson, "retry_delay_time", 200)
        // The nested bugfix object gets the same treatment; an existing one is changed in place,
        // so the put below only attaches a newly created one.
        var bugFix = settingsJson.optJSONObject("bugfix")
        if (bugFix == null) {
          bugFix = JSONObject()
        }
        putSetting(bugFix, "default", 1)
        putSetting(settingsJson, "bugfix", bugFix)
        DownloadComponentManager.setDownloadSetting(DownloadSettingsJsonHolder(settingsJson))
        // Example: 30 becomes 20 and 0 becomes 1 after clamping; a missing key gives 5.
        val taskCount = settingsJson.optInt("max_downloading_task_count", 5)
        setDownlodingTaskCountMax(taskCount)
        // Stored so DownloadSettingsProvider hands the library this merged object.
        DownloadSettingsStore.getInstance().settings = settingsJson
      } catch (e: Throwable) {
        // A failure before the store line leaves DownloadSettingsStore as it was; execution then
        // continues to the call below.
        Timber.tag(TAG).e("catch throwable, error message is ${e.message}")
      }
      mIndividualManager?.a(this)
    }
  }

  /**
   * Adds the key only when missing, never overwriting an existing value.
   */
  private fun putSetting(settings: JSONObject, key: String, value: Any) {
    if (!settings.has(key)) {
      settings.put(key, value)
    }
  }

  /**
   * Reuses or creates the task for this config, subscribes the callback if given, and starts it;
   * the result is always 0.
   */
  override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
    checkInit()
    if (mContext == null) {
      mContext = configInfo.context
    }
    obtainDownloadTask(configInfo).let {
      callback?.apply {
        it.subscribe(callback)
      }
      it.start()
    }
    return 0
  }

  /**
   * The config built here carries only the URL and stored context, and a reused task's config is
   * replaced by it; 0 is returned even when no context is stored and nothing is paused.
   */
  override fun pauseDownload(url: String): Int {
    mContext?.apply {
      obtainDownloadTask(DownloadConfig.Builder(this, url).build()).pause()
    }
    return 0
  }

  /**
   * Unlike pause and delete, runs checkInit first, which may also set mContext.
   */
  override fun resumeDownload(url: String): Int {
    checkInit()
    mContext?.apply {
      obtainDownloadTask(DownloadConfig.Builder(this, url).build()).start()
    }
    return 0
  }

  override fun deleteDownload(url: String): Int {
    mContext?.apply {
      obtainDownloadTask(DownloadConfig.Builder(this, url).build()).delete(true)
    }
    return 0
  }

  override fun queryDownloadInfo(url: String): DownloadData? {
    mContext?.apply {
      obtainDownloadTask(DownloadConfig.Builder(this, url).build()).queryDownloadInfo().let {
        return DownloadHelper.toDownloadData(it)
      }
    }

    return null
  }

  override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
    // Clamps to 1..20: 0 gives 1, 8 stays 8, 50 gives 20. The log line below shows the unclamped
    // request.
    val atLeastOne = max(1, maxTaskCount)
    val taskCount = min(atLeastOne, 20)

    downloadingTaskCountMax.set(taskCount)

    Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")
    try {
      // Only a ThreadPoolExecutor is resized; with any other executor just the stored value
      // changes.
      val mixDefaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
      if (mixDefaultThreadExecutor is ThreadPoolExecutor) {

        val count = downloadingTaskCountMax.get()
        // The maximum is raised first because ThreadPoolExecutor rejects a core size above the
        // maximum; once core equals count, lowering the maximum to count is allowed. Example: pool
        // 5/5 and count 8 gives max 8, then core 8; count 3 gives core 3, then max 3.
        if (count > mixDefaultThreadExecutor.maximumPoolSize) {
          mixDefaultThreadExecutor.maximumPoolSize = count
        }
        mixDefaultThreadExecutor.corePoolSize = count
        mixDefaultThreadExecutor.maximumPoolSize = count
      }
    } catch (e: Exception) {
      Timber.tag(TAG).e("catch Exception, error message is ${e.message}")
    }

    return true
  }

  /**
   * Reports the executor's actual core size when it is a ThreadPoolExecutor, which can differ from
   * the stored value if the pool was resized elsewhere.
   */
  override fun getDownlodingTaskCountMax(): Int {
    val mixDefaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
    val defaultSize = if (mixDefaultThreadExecutor is ThreadPoolExecutor) {
      mixDefaultThreadExecutor.corePoolSize
    } else {
      downloadingTaskCountMax.get()
    }

    return defaultSize
  }

  override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
    mContext?.apply {
      obtainDownloadTask(DownloadConfig.Builder(this, url).build())
        .setThrottleNetSpeed(throttleNetSpeed)
    }
  }

  /**
   * Looks up the task by DownloadHelper.getDownloadId; an existing one gets the new config, and a
   * missing one is created with that id and registered so later calls with the same id return it.
   */
  override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask {
    checkInit()
    val downloadId: Int = DownloadHelper.getDownloadId(downloadConfig)
    var downloadTask = mDownloadTaskMap[downloadId]

    var result: IDownloadTask
    if (downloadTask != null) {
      result = downloadTask as DownloadTask
      result.config = downloadConfig

    } else {
      result = DownloadTask(downloadConfig, downloadId, downloadId.toString())
      mDownloadTaskMap[downloadId] = result
    }
    return result
  }

  /**
   * Same lookup-or-create scheme, but the key is a hash over the whole config list.
   */
  override fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask {
    checkInit()
    val downloadId: Int = DownloadHelper.hashDownloadConfigs(downloadMultiConfig.configList)
    var downloadTask = mDownloadMultiTaskMap[downloadId]

    if (downloadTask != null) {
      downloadTask as DownloadMultiTask
      downloadTask.multiConfig = downloadMultiConfig
    } else {
      downloadTask = DownloadMultiTask(downloadMultiConfig)
      mDownloadMultiTaskMap[downloadId] = downloadTask
    }
    return downloadTask
  }

  /**
   * Returns null for ids not yet registered through obtainDownloadMultiTask.
   */
  fun getDownloadMultiTask(id : Int): IDownloadMultiTask?  {
    return mDownloadMultiTaskMap[id]
  }

  /**
   * Falls back to the main internal service's context and config; a missing service passes nulls
   * into init.
   */
  @Synchronized
  private fun checkInit() {
    if (!isInit) {
      // lazy init
      val mainService = ModuleManager.getService(IMainInternalService::class.java)
      init(mainService?.appContext, mainService?.sdkConfig)
      isInit = true
    }
  }


  /**
   * The context and environment source are set first, then mIndividualManager is obtained for
   * SETTINGS_ID and given a LazyConfig and mSettingsUpdateListener, then the Downloader is built,
   * and finally the stored task count is applied to its executor.
   */
  private fun init(context: Context?, sdkConfig: SdkConfig?) {
    Timber.i("DownloaderInitTest, DownloadService#init")
    mContext = context

    DownloadMonitorManager.getInstance().envInfoSource =
      DownloadEnvInfoProvider(context, sdkConfig)

    mIndividualManager = b.a(SETTINGS_ID)
    mIndividualManager?.run {
      a(object : LazyConfig {
        override fun create(): c {
          return c.a().a(context).a(SettingsProvider()).a()
        }
      })
      a(mSettingsUpdateListener, true)
      a(true)
    }

    Timber.i("DownloaderInitTest, Downloader#init")
    Downloader.init(
      DownloaderBuilder(context)
        .downloadMonitorListener(DownloadMonitorManager.getInstance())
        .httpService(DownloadHttpServiceImpl())
        .downloadSetting(DownloadSettingsProvider) // 如果设置过的话使用设置后的，如果没有使用默认的
    )
    // Reapplies the current limit, 5 unless already changed, so the executor matches it.
    setDownlodingTaskCountMax(downloadingTaskCountMax.get())
  }
}
