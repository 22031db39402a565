/*
 * Shows the game-side use of the download service: TestHost serves two files and starts the host,
 * the service is looked up through ModuleManager, and each file is downloaded with its own
 * listener. The success callback records where each file was saved, waitFor runs the main looper
 * until both are recorded, and the saved bytes are compared with the served ones.
 */
package example

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.TestHost
import java.io.File

/** The host starts the module; then, as a game would, two files are downloaded through IDownloadService. */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun downloadTwoFiles() {
        // The binary is 256 × 1024 = 262 144 bytes.
        val files = mapOf("hello.txt" to "Hello from the local GSDK server\n".toByteArray(), "data.bin" to TestHost.bytes(256 * 1024))
        TestHost.start(files)

        // Registered because TestHost.start started the host, which starts the module.
        val service = ModuleManager.getService(IDownloadService::class.java)!!
        val saved = mutableMapOf<String, File>()
        for (name in files.keys) {
            val config = DownloadConfig.Builder(TestHost.app, TestHost.server.url(name)).build()
            service.startDownload(config, object : IDownloadListener {
                override fun onStart(statusInfo: DownloadStatusInfo) = println("$name onStart $statusInfo")
                override fun onPause(statusInfo: DownloadStatusInfo) = println("$name onPause $statusInfo")
                override fun onDelete(statusInfo: DownloadStatusInfo) = println("$name onDelete $statusInfo")
                override fun onProgress(statusInfo: DownloadStatusInfo) = println("$name onProgress $statusInfo")
                override fun onFailed(statusInfo: DownloadStatusInfo) = println("$name onFailed $statusInfo")
                override fun onSuccess(statusInfo: DownloadStatusInfo) {
                    println("$name onSuccess $statusInfo")
                    // The saved file is filePath joined with fileName, keyed by served name so
                    // waitFor can count both.
                    saved[name] = File(statusInfo.filePath, statusInfo.fileName)
                }
            })
        }
        TestHost.waitFor { saved.size == files.size }

        for ((name, file) in saved) {
            println("saved $name: ${file.absolutePath}, ${file.length()} bytes")
            assertArrayEquals(files[name], file.readBytes())
        }
    }
}
