/*
 * Checks the download_monitor event the host receives after a single download ends: status, byte
 * count, error code, and the app and device details. setUp gives the package a known version name
 * and code so the event's version fields can be compared. The second test switches the i18n
 * flavour and region to see which report domain the event names.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.framework.module.util.i18nFlavor
import com.bytedance.ttgame.host.GameSdkHost
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.Recorder
import support.TestHost
import support.TestHost.app
import support.TestHost.server
import support.TestHost.waitFor

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private lateinit var service: IDownloadService

    @Before
    fun setUp() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.3.4"
            longVersionCode = 234
        }
        service = TestHost.start(mapOf("a.bin" to TestHost.bytes(1000), "b.bin" to TestHost.bytes(2000)))
    }

    /** Downloads [name] and returns the monitor event the host got for it. */
    private fun monitored(name: String): JSONObject {
        val recorder = Recorder()
        service.startDownload(DownloadConfig.Builder(app, server.url(name)).build().apply { retryCount = 0 }, recorder)
        waitFor { recorder.has("success") || recorder.has("failed") }
        // The listener callback can come before the event, so the test also waits for the event
        // carrying this URL; the event returned is then the latest monitor event.
        waitFor { GameSdkHost.events.any { it.name == "download_monitor" && it.category!!.getString("url") == server.url(name) } }
        return GameSdkHost.events.last { it.name == "download_monitor" }.category!!
    }

    @Test
    fun finishedAndFailedDownloadsAreReportedWithTheEnvInfo() {
        val done = monitored("a.bin")
        assertEquals("success", done.getString("status"))
        assertEquals("GSDK", done.getString("monitor_scene"))
        assertEquals(1000, done.getLong("total_bytes"))
        assertEquals(TestHost.APP_ID, done.getString("app_id"))
        assertEquals(app.packageName, done.getString("package_name"))
        assertEquals(GameSdkHost.deviceId, done.getString("device_id"))
        assertEquals("2.3.4", done.getString("app_version"))
        assertEquals(234, done.getLong("update_version_code"))
        // Without the i18n flavour the event has no domains field.
        assertFalse(done.has("domains"))

        val failed = monitored("missing.bin")
        assertEquals("failed", failed.getString("status"))
        // A 404 with no retries is reported here as 1004, not the 4404 that SingleDownloadTest
        // expects from the listener.
        assertEquals(1004, failed.getInt("error_code"))
        assertEquals(TestHost.APP_ID, failed.getString("app_id"))
        assertEquals(2, GameSdkHost.events.count { it.name == "download_monitor" })
    }

    @Test
    fun theI18nFlavourNamesTheReportDomain() {
        i18nFlavor = true
        try {
            I18nUtils.america = true
            assertEquals(DownloadService.AMERICA_DOMAIN, monitored("a.bin").getJSONArray("domains").getString(0))
            I18nUtils.america = false
            assertEquals(DownloadService.SINGAPORE_DOMAIN, monitored("b.bin").getJSONArray("domains").getString(0))
        } finally {
            // Reset in finally so the flavour does not leak into later tests.
            i18nFlavor = false
        }
    }
}
