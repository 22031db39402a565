package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import optional.download.DownloadConfig2
import org.json.JSONObject

internal object DownloadSettingsProvider : IDownloadSettings {
    override fun get(): JSONObject? {
        return DownloadConfig2.getInstance().settings
    }
}
