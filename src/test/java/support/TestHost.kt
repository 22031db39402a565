/*
 * Sets up each test: a local server with the given files and download config, the server URL the
 * module calls, and a host start that starts the module. waitFor drives Robolectric's paused main
 * looper in step with real time so delayed posts, such as progress at set intervals, run while a
 * test polls. Recorder and MultiRecorder keep every listener callback as a flat Call for later
 * checks.
 */
package support

import android.app.Application
import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.host.GameSdkHost
import com.bytedance.ttgame.host.LocalGsdkServer
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The host's part in a test: the local server stand-in, the host stand-in, and waiting on the main looper. */
object TestHost {
    /**
     * Passed as the app id in SdkConfig; MonitorTest expects it back in monitor events.
     */
    const val APP_ID = "10001"
    /**
     * Replaced on each start(); tests read it only after starting.
     */
    lateinit var server: LocalGsdkServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Serves [files] and [downloadConfig], points the GSDK server URL at them, and starts the host, which starts the module. */
    fun start(files: Map<String, ByteArray> = emptyMap(), downloadConfig: String = "{}"): IDownloadService {
        val folder = Files.createTempDirectory("served").toFile()
        // Each file is written under its own name, so it is served at /name.
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        server = LocalGsdkServer(folder).also { it.downloadConfig = downloadConfig }
        // Set before the host starts so the settings fetch and all downloads reach this server.
        ChannelConstants.GSDK_SERVER_URL = server.url
        startHost()
        return ModuleManager.getService(IDownloadService::class.java)!!
    }

    /** Starts the host (again) and runs the module's settings listener once the settings fetch thread has ended. */
    fun startHost() {
        GameSdkHost.start(app, SdkConfig(APP_ID, app.packageName))
        // Waits up to 20 s for each thread whose name starts with settings-; the main looper is
        // idled only afterwards, so anything those threads posted is there to run.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("settings-") }.forEach { it.join(20000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, its clock following the real one, until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        // Fails after 20 s of real time.
        val end = System.currentTimeMillis() + 20000
        var last = System.currentTimeMillis()
        while (!condition()) {
            val now = System.currentTimeMillis()
            if (now > end) fail("timed out waiting")
            // Advances the looper's clock by the real time since the last pass, roughly 10 ms, so
            // a post delayed 100 ms runs after about ten passes rather than at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Thread.sleep(10)
        }
    }

    /**
     * Deterministic, so a saved file can be compared byte for byte with what was served.
     */
    fun bytes(size: Int) = ByteArray(size) { (it * 31 + it / 251).toByte() }
}

/** Records each callback of a download with the status it carried then. */
class Recorder : IDownloadListener {
    data class Call(val name: String, val status: Int, val downloaded: Long, val total: Long, val errorCode: Int, val errorMsg: String?, val file: File)

    /**
     * Copy-on-write so a test can read calls while callbacks append.
     */
    val calls = CopyOnWriteArrayList<Call>()
    fun names() = calls.map { it.name }
    fun last(name: String) = calls.last { it.name == name }
    fun has(name: String) = calls.any { it.name == name }

    private fun add(name: String, info: DownloadStatusInfo) {
        // A null path or name becomes "", so file is never null.
        calls.add(Call(name, info.status, info.downloadedSize, info.totalSize, info.errorCode, info.errorMsg, File(info.filePath ?: "", info.fileName ?: "")))
    }

    override fun onStart(statusInfo: DownloadStatusInfo) = add("start", statusInfo)
    override fun onPause(statusInfo: DownloadStatusInfo) = add("pause", statusInfo)
    override fun onDelete(statusInfo: DownloadStatusInfo) = add("delete", statusInfo)
    override fun onProgress(statusInfo: DownloadStatusInfo) = add("progress", statusInfo)
    override fun onSuccess(statusInfo: DownloadStatusInfo) = add("success", statusInfo)
    override fun onFailed(statusInfo: DownloadStatusInfo) = add("failed", statusInfo)
}

/** Records each callback of a group download with the status it carried then. */
class MultiRecorder : IDownloadMultiListener {
    data class Call(val name: String, val status: Int, val downloaded: Long, val total: Long, val progress: Float, val speed: Long, val files: Int, val failedCode: Int?)

    val calls = CopyOnWriteArrayList<Call>()
    fun last(name: String) = calls.last { it.name == name }
    fun has(name: String) = calls.any { it.name == name }

    private fun add(name: String, info: DownloadMultiStatusInfo) = info.run {
        // failedCode stays null unless the status carries failed info.
        calls.add(Call(name, status, downloadedSize, totalSize, progress, downloadSpeed, downloadedFilesCount, failedStatusInfo?.errorCode))
    }

    override fun onMultiStart(multiStatusInfo: DownloadMultiStatusInfo) { add("start", multiStatusInfo) }
    override fun onMultiPause(multiStatusInfo: DownloadMultiStatusInfo) { add("pause", multiStatusInfo) }
    override fun onMultiDelete(multiStatusInfo: DownloadMultiStatusInfo) { add("delete", multiStatusInfo) }
    override fun onMultiProgress(multiStatusInfo: DownloadMultiStatusInfo) { add("progress", multiStatusInfo) }
    override fun onMultiSuccess(multiStatusInfo: DownloadMultiStatusInfo) { add("success", multiStatusInfo) }
    override fun onMultiFailed(multiStatusInfo: DownloadMultiStatusInfo) { add("failed", multiStatusInfo) }
}
