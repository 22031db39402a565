/*
 * Checks that the download settings fetched from the local server when the host starts are applied
 * to the service and to the downloader's global settings, saved in SharedPreferences, and kept
 * when a later fetch fails.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import optional.download.DownloadSettingsStore
import optional.download.SettingsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import support.TestHost
import support.TestHost.app
import support.TestHost.server

// The job runs first: DownloadSettingsStore keeps the context of the first start for its SharedPreferences.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val config = """{"max_downloading_task_count":3,"download_multi_task_count":2,"retry_delay_time":50}"""

    private fun assertApplied(service: IDownloadService) {
        assertEquals(3, service.getDownlodingTaskCountMax())
        val global = DownloadSetting.getGlobalSettings()
        assertEquals(2, global.optInt("download_multi_task_count", 4))
        assertEquals(50, global.optInt("retry_delay_time", 0))
        // Not in the served config, yet expected at 10000 once it is applied.
        assertEquals(10000, global.optInt("sync_interval_ms_fg", 0))
    }

    @Test
    fun a_settingsAreFetchedAppliedAndStored() {
        val service = TestHost.start(downloadConfig = config)
        assertTrue(server.requests.contains("/service/settings/v3/?caller_name=gsdk"))
        assertApplied(service)

        val stored = app.getSharedPreferences("sp_gsdk_download_config", Context.MODE_PRIVATE).getString("download_settings", "")
        assertEquals("GSDK", JSONObject(stored!!).getString("setting_tag"))
        // The store's constructor is private; an instance made by reflection reads back what the
        // first start saved.
        val constructor = DownloadSettingsStore::class.java.getDeclaredConstructor().apply { isAccessible = true }
        assertEquals(3, constructor.newInstance().settings.optInt("max_downloading_task_count"))
    }

    @Test
    fun b_whenTheServerFailsTheEarlierSettingsStayInUse() {
        val service = TestHost.start(downloadConfig = config)
        // New values that must never be applied, since both fetches below fail.
        server.downloadConfig = """{"max_downloading_task_count":7,"download_multi_task_count":6}"""

        // An error message, then a 500 status, each followed by a host restart; assertApplied must
        // still see 3, 2 and 50.
        server.settingsMessage = "error"
        TestHost.startHost()
        assertApplied(service)

        server.settingsMessage = "success"
        server.settingsStatus = 500
        TestHost.startHost()
        assertApplied(service)

        server.settingsStatus = 200
        server.settingsData = false
        assertFalse(SettingsProvider().a().a)
    }
}
