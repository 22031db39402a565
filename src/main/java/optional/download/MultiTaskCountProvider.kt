/*
 * Reads download_multi_task_count from the global download settings, falling back to 4.
 */
package optional.download

import com.ss.android.socialbase.downloader.setting.DownloadSetting

internal object MultiTaskCountProvider {
    fun getMultiTaskCount(): Int {
        return DownloadSetting.getGlobalSettings().optInt("download_multi_task_count", 4)
    }
}
