/*
 * Covers one-file downloads against a local server: where files are saved, pause and ranged
 * resume, delete, the cap on downloads running at once, throttling, the Wi-Fi-only rule and error
 * codes. Each test starts a download with start(), which hands a fresh Recorder to startDownload,
 * then polls that recorder through waitFor.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.bytedance.ttgame.host.GameSdkHost
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import support.Recorder
import support.TestHost
import support.TestHost.app
import support.TestHost.server
import support.TestHost.waitFor
import java.io.File
import java.security.MessageDigest

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SingleDownloadTest {
    private val small = TestHost.bytes(20_000)
    private val big = TestHost.bytes(400_000)
    private lateinit var service: IDownloadService

    @Before
    fun setUp() {
        // other.bin serves the same bytes as small.bin, so it can be checked against small or
        // against small's MD5.
        service = TestHost.start(mapOf("small.bin" to small, "big.bin" to big, "other.bin" to small))
    }

    private fun config(name: String, setUp: DownloadConfig.() -> Unit = {}) =
        DownloadConfig.Builder(app, server.url(name)).build().apply(setUp)

    private fun start(config: DownloadConfig) = Recorder().also { service.startDownload(config, it) }

    @Test
    fun startDownloadSavesTheFileAndReportsItsStatus() {
        val byUrl = start(config("small.bin"))
        val dir = File(app.cacheDir, "chosen")
        val chosen = start(config("other.bin") { filePath = dir.path; fileName = "renamed.bin" })
        waitFor { byUrl.has("success") && chosen.has("success") }

        assertEquals(listOf("start", "progress", "success"), byUrl.names().distinct())
        val done = byUrl.last("success")
        // With no path or name given, the file lands in the app's external download folder under
        // the URL's last segment.
        assertEquals(File(app.getExternalFilesDir("download"), "small.bin"), done.file)
        assertEquals(2, done.status)
        assertEquals(small.size.toLong(), done.total)
        assertArrayEquals(small, done.file.readBytes())
        assertArrayEquals(small, File(dir, "renamed.bin").readBytes())
        val report = GameSdkHost.events.first {
            it.name == "gsdk_download_status_all" && it.extra!!.getJSONObject("extra").getString("url") == server.url("small.bin")
        }
        // The host's status report for this URL carries 0 while the listener saw 2.
        assertEquals(0, report.category!!.getInt("status"))
    }

    @Test
    fun pauseQueryAndResumeFromTheBytesWritten() {
        val url = server.url("big.bin")
        // At 200 000 bytes a second the 400 000-byte file takes about 2 s, leaving time to pause
        // partway.
        val recorder = start(config("big.bin") { throttleNetSpeed = 200_000 })
        waitFor { recorder.calls.any { it.name == "progress" && it.downloaded > 0 } }
        service.pauseDownload(url)
        waitFor { recorder.has("pause") }
        assertEquals(4, recorder.last("pause").status)

        val paused = service.queryDownloadInfo(url)!!
        assertEquals(4, paused.status)
        assertTrue(paused.downloadedSize in 1 until big.size.toLong())
        assertEquals(big.size.toLong(), paused.totalSize)

        service.setThrottleNetSpeed(url, 50_000_000)
        service.resumeDownload(url)
        waitFor { recorder.has("success") }
        // The resume asks for a range starting exactly at the bytes already written.
        assertTrue(server.requests.contains("/big.bin bytes=${paused.downloadedSize}-"))
        assertArrayEquals(big, recorder.last("success").file.readBytes())
        // After success the query gives status 2, both sizes at 400 000 and the name from the URL.
        assertEquals(DownloadData(url, 2, "big.bin", big.size.toLong(), big.size.toLong()), service.queryDownloadInfo(url))
    }

    @Test
    fun deleteCancelsAndRemovesTheFile() {
        // Throttled so the partly written file still exists when delete is called.
        val recorder = start(config("big.bin") { throttleNetSpeed = 100_000 })
        waitFor { recorder.calls.any { it.name == "progress" && it.downloaded > 0 } }
        val file = recorder.last("progress").file
        assertTrue(file.exists())

        service.deleteDownload(server.url("big.bin"))
        waitFor { recorder.has("delete") }
        assertEquals(5, recorder.last("delete").status)
        assertFalse(file.exists())
    }

    // First, while the pool has no threads: a pool that shrinks keeps an idle thread that may take one more task until its keep-alive ends.
    @Test
    fun a_taskCountMaxBoundsTheDownloadsRunningAtOnce() {
        assertTrue(service.setDownlodingTaskCountMax(2))
        assertEquals(2, service.getDownlodingTaskCountMax())
        // Out-of-range values are clamped: 0 becomes 1, 50 becomes 20.
        service.setDownlodingTaskCountMax(0)
        assertEquals(1, service.getDownlodingTaskCountMax())
        service.setDownlodingTaskCountMax(50)
        assertEquals(20, service.getDownlodingTaskCountMax())

        service.setDownlodingTaskCountMax(1)
        // At 400 000 bytes a second big.bin runs about 1 s; with a cap of 1, small.bin waits in
        // status 0 and succeeds only after big.bin, so big.bin has succeeded by then.
        val first = start(config("big.bin") { throttleNetSpeed = 400_000 })
        val second = start(config("small.bin"))
        waitFor { first.has("progress") }
        assertEquals(0, service.queryDownloadInfo(server.url("small.bin"))!!.status)
        waitFor { second.has("success") }
        assertTrue(first.has("success"))
    }

    @Test
    fun throttleSlowsARunningDownloadAndOnlyWifiKeepsOffOtherNetworks() {
        val url = server.url("big.bin")
        val began = System.nanoTime()
        val recorder = start(config("big.bin") { throttleNetSpeed = 50_000 })
        waitFor { recorder.calls.any { it.name == "progress" && it.downloaded >= 50_000 } }
        val lifted = System.nanoTime()
        // 50 000 bytes at 50 000 a second take about 1 s; 0.8 s leaves slack.
        assertTrue(lifted - began >= 800_000_000)
        service.setThrottleNetSpeed(url, 50_000_000)
        waitFor { recorder.has("success") }
        // The remaining 350 000 bytes at the raised limit must take less time than the first 50
        // 000 did.
        assertTrue(System.nanoTime() - lifted < lifted - began)

        val wifiOnly = Recorder()
        service.obtainDownloadTask(config("small.bin")).apply { setOnlyWifi(true); subscribe(wifiOnly); start() }
        waitFor { wifiOnly.has("failed") }
        // The test environment's active network is not Wi-Fi at first, so a Wi-Fi-only task fails
        // with 3002.
        assertEquals(3002, wifiOnly.last("failed").errorCode)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        // This second task for the same URL gets no listener, yet wifiOnly is expected to see its
        // success, so the subscription from the first task still receives this run's callbacks.
        service.obtainDownloadTask(config("small.bin")).apply { setOnlyWifi(true); start() }
        waitFor { wifiOnly.has("success") }
    }

    @Test
    fun failuresAreMappedToErrorCodes() {
        fun failed(config: DownloadConfig) = start(config).let { recorder ->
            waitFor { recorder.has("failed") || recorder.has("success") }
            // If the download succeeded instead, last finds no failure and throws, failing the
            // test.
            recorder.last("failed").run { errorCode to errorMsg }
        }
        assertEquals(4404 to "error_http_404", failed(config("missing.bin") { retryCount = 0 }))
        assertEquals(2001 to "error_md5_invalid", failed(config("small.bin") { md5Value = "0123456789abcdef0123456789abcdef" }))
        val noStorage = object : ContextWrapper(app) {
            override fun getExternalFilesDir(type: String?): File? = null
        }
        val noPath = Recorder().also { service.startDownload(DownloadConfig.Builder(noStorage, server.url("other.bin")).build(), it) }
        // Read without waitFor: a context with no external files dir makes startDownload report
        // the failure before it returns.
        assertEquals(1100 to "error_no_file_path", noPath.last("failed").run { errorCode to errorMsg })

        val md5 = MessageDigest.getInstance("MD5").digest(small).joinToString("") { "%02x".format(it) }
        val backup = start(config("gone.bin") { retryCount = 2; urlList = listOf(server.url("other.bin")); md5Value = md5 })
        waitFor { backup.has("success") || backup.has("failed") }
        // retryCount 2 means one try plus two retries at gone.bin, three 404s, then one request to
        // the backup URL, whose bytes match small's MD5.
        assertEquals(listOf("/gone.bin", "/gone.bin", "/gone.bin", "/other.bin"), server.requests.filter { it.startsWith("/gone") || it.startsWith("/other") })
        assertArrayEquals(small, backup.last("success").file.readBytes())
    }
}
