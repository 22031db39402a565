/*
 * Exposes a possibly null JSONObject to the downloader as its settings, returned unchanged by
 * get().
 */
package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import org.json.JSONObject

internal class DownloadSettingsJsonHolder(private val settings: JSONObject?) : IDownloadSettings {
    override fun get(): JSONObject? {
        return settings
    }
}
