/*
 * Checks the module's HTTP connection against a local server: ranged reads, error codes, null for
 * an empty URL, I/O failure, and read throttling set by header or while reading. Each connection's
 * stream is read and then released with end().
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.host.LocalGsdkServer
import com.ss.android.socialbase.downloader.model.HttpHeader
import optional.download.DownloadHttpServiceImpl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.TestHost
import support.TestHost.server
import java.io.DataInputStream
import java.io.IOException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DownloadHttpServiceImplTest {
    private val http = DownloadHttpServiceImpl()

    @Test
    fun readsRangesAndErrorsOverTTNet() {
        val data = TestHost.bytes(60_000)
        TestHost.start(mapOf("f.bin" to data))
        // Asking from byte 10 000 of a 60 000-byte file gives 206, a last index of 59 999 and the
        // 50 000 remaining bytes.
        val ranged = http.downloadWithConnection(0, server.url("f.bin"), listOf(HttpHeader("Range", "bytes=10000-")))!!
        assertEquals(206, ranged.responseCode)
        assertEquals("bytes 10000-59999/60000", ranged.getResponseHeaderField("content-range"))
        assertArrayEquals(data.copyOfRange(10_000, 60_000), ranged.inputStream.readBytes())
        ranged.end()

        // A 404 still comes back as a connection to read the code from; only the empty URL yields
        // null.
        assertEquals(404, http.downloadWithConnection(0, server.url("none.bin"), null)!!.responseCode)
        assertNull(http.downloadWithConnection(0, "", null))
        val gone = LocalGsdkServer(Files.createTempDirectory("gone").toFile()).apply { close() }
        assertThrows(IOException::class.java) { http.downloadWithConnection(0, gone.url("f.bin"), null) }
    }

    @Test
    fun throttlesFromTheHeaderAndWhileRunning() {
        TestHost.start(mapOf("f.bin" to TestHost.bytes(60_000)))
        val slow = http.downloadWithConnection(0, server.url("f.bin"), listOf(HttpHeader("extra_throttle_net_speed", "20000")))!!
        val input = DataInputStream(slow.inputStream)
        val start = System.nanoTime()
        // At 20 000 bytes a second, 10 000 bytes need about 0.5 s; the check asks for 0.4 s to
        // leave slack.
        input.readFully(ByteArray(10_000))
        val throttled = System.nanoTime() - start
        assertTrue(throttled >= 400_000_000)

        // The new limit must act on the same open stream: the next 50 000 bytes have to arrive
        // faster than the first 10 000 did.
        slow.setThrottleNetSpeedWhenRunning(100_000_000)
        val fast = System.nanoTime()
        input.readFully(ByteArray(50_000))
        assertTrue(System.nanoTime() - fast < throttled)
        slow.end()
    }
}
