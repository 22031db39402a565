/*
 * Reads on_multi_progress_interval_time from the global download settings, falling back to 200.
 */
package optional.download

import com.ss.android.socialbase.downloader.setting.DownloadSetting

internal object ProgressIntervalProvider {
    fun getProgressIntervalTime(): Long {
        return DownloadSetting.getGlobalSettings().optLong("on_multi_progress_interval_time", 200L)
    }
}
