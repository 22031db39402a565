/*
 * Drives group downloads against a local server, with at most two files running at once and group
 * progress every 100 ms, as setUp configures. Each test builds configs with config() and starts
 * them with start(), which subscribes a per-file Recorder and a group MultiRecorder, then polls
 * the recorders through waitFor. The tests cover concurrency, pause, resume, delete, query,
 * failure, and how group throttle and Wi-Fi settings reach each file's config.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.host.GameSdkHost
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.MultiRecorder
import support.Recorder
import support.TestHost
import support.TestHost.app
import support.TestHost.server
import support.TestHost.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GroupDownloadTest {
    /**
     * Sizes differ by the first letter's char code: a.bin is 100 097 bytes, b.bin 100 098 and
     * c.bin 100 099.
     */
    private val files = listOf("a.bin", "b.bin", "c.bin").associateWith { TestHost.bytes(100_000 + it[0].code) }
    private lateinit var service: IDownloadService
    private val multi = MultiRecorder()
    private val sub = Recorder()

    @Before
    fun setUp() {
        service = TestHost.start(files, """{"download_multi_task_count":2,"on_multi_progress_interval_time":100}""")
    }

    private fun config(name: String, speed: Long, setUp: DownloadConfig.() -> Unit = {}) =
        DownloadConfig.Builder(app, server.url(name)).build().apply {
            // A name the server lacks gets 0; retryCount 0 makes such a file fail on its first
            // 404.
            expectFileLength = files[name]?.size?.toLong() ?: 0
            throttleNetSpeed = speed
            retryCount = 0
            setUp()
        }

    /**
     * Subscribing before start() means no early callback is missed.
     */
    private fun start(vararg configs: DownloadConfig): IDownloadMultiTask =
        service.obtainDownloadMultiTask(DownloadMultiConfig(configs.toList())).apply {
            subscribe(sub)
            subscribeMulti(multi)
            start()
        }

    private fun saved(name: String) = File(app.getExternalFilesDir("download"), name)

    private fun monitored(name: String) = GameSdkHost.events.filter { it.name == name }.map { it.category!!.getString("status") }

    @Test
    fun startDownloadsTheGroupAFewAtATime() {
        // Four files of 100 KB at 100 KB/s, two at a time: at least 2 s, so about 16 samples (one each 100 ms) fall mid-way.
        val copy = config("a.bin", 100_000) { fileName = "a-copy.bin" }
        start(config("a.bin", 100_000), config("b.bin", 100_000), config("c.bin", 100_000), copy)
        waitFor { multi.has("success") }

        var running = 0
        // Running tally, +1 on each start and -1 on each success, keeping the highest value; the
        // group limit of 2 must be reached and never exceeded.
        val most = sub.calls.maxOf { running += mapOf("start" to 1, "success" to -1)[it.name] ?: 0; running }
        assertEquals(2, most)
        assertTrue(multi.calls.any { it.name == "progress" && it.progress in 0.1f..0.9f && it.speed > 0 && it.downloaded > 0 })
        val done = multi.last("success")
        assertEquals(2 to 4, done.status to done.files)
        // a.bin is fetched twice, once as a-copy.bin, so the total is 100 097 + 100 098 + 100 099
        // + 100 097 = 400 391 bytes.
        assertEquals(files.values.sumOf { it.size.toLong() } + files.getValue("a.bin").size, done.total)
        assertNotNull(copy.taskKey)
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, saved(name).readBytes()) }
        assertArrayEquals(files["a.bin"], saved("a-copy.bin").readBytes())
        assertEquals(listOf("download_start", "download_success"), monitored("download_multi_common"))
    }

    @Test
    fun pauseStartAgainDeleteAndQuery() {
        val task = start(config("a.bin", 40_000), config("b.bin", 40_000))
        waitFor { multi.calls.any { it.name == "progress" && it.downloaded > 0 } }
        task.pause()
        assertEquals(4, multi.last("pause").status)
        // One pause callback per file, so both must have stopped before the query.
        waitFor { sub.calls.count { it.name == "pause" } == 2 }
        val paused = task.queryDownloadInfo()
        assertEquals(4, paused.status)
        assertTrue(paused.downloadedSize in 1 until paused.totalSize)

        task.setThrottleNetSpeed(100_000_000)
        task.start()
        waitFor { multi.has("success") }
        assertArrayEquals(files["b.bin"], saved("b.bin").readBytes())

        task.delete(true)
        assertEquals(5, multi.last("delete").status)
        assertEquals(5, task.queryDownloadInfo().status)
        waitFor { sub.calls.count { it.name == "delete" } == 2 }
        assertFalse(saved("a.bin").exists() || saved("b.bin").exists())
    }

    @Test
    fun aFailedFilePausesTheOthers() {
        start(config("a.bin", 40_000), config("missing.bin", 0), config("b.bin", 40_000))
        waitFor { multi.has("failed") && sub.has("pause") }
        waitFor { GameSdkHost.events.any { it.name == "download_multi_failed" } }
        assertEquals(1, multi.calls.count { it.name == "failed" })
        // With two at a time, a.bin and missing.bin run first; the 404 fails the group with status
        // 3 and code 4404, and b.bin is never requested.
        assertEquals(3 to 4404, multi.last("failed").run { status to failedCode })
        assertEquals(listOf("4404"), monitored("download_multi_failed"))
        assertFalse(server.requests.contains("/b.bin"))
    }

    @Test
    fun throttleIsSplitAndOnlyWifiReachesEachFile() {
        val configs = arrayOf(config("a.bin", 40_000), config("b.bin", 40_000), config("c.bin", 40_000))
        val task = start(*configs)
        waitFor { sub.calls.count { it.name == "start" } == 2 }
        task.setThrottleNetSpeed(60_000)
        // The 60 000 limit is split evenly over the two running files; c.bin is still queued and
        // keeps its own 40 000.
        assertEquals(listOf(30_000L, 30_000L, 40_000L), configs.map { it.throttleNetSpeed })

        task.setOnlyWifi(true)
        assertTrue(configs[0].onlyWifi && configs[1].onlyWifi)
        // The test environment's active network is not Wi-Fi, so the running files fail with 3002.
        waitFor { multi.has("failed") }
        assertEquals(3002, multi.last("failed").failedCode)

        task.setThrottleNetSpeed(-1)
        assertEquals(listOf(-1L, -1L), configs.take(2).map { it.throttleNetSpeed })
    }
}
