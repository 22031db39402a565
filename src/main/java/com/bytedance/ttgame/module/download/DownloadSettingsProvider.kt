/*
 * Hands the downloader library whatever JSON settings DownloadSettingsStore currently holds,
 * possibly null.
 */
package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import optional.download.DownloadSettingsStore
import org.json.JSONObject

internal object DownloadSettingsProvider : IDownloadSettings {
    override fun get(): JSONObject? {
        return DownloadSettingsStore.getInstance().settings
    }
}
