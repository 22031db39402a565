package support

import android.app.Application
import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.host.GameSdkHost
import com.bytedance.ttgame.host.LocalGsdkServer
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The host's part in a test: the local server stand-in, the host stand-in, and waiting on the main looper. */
object TestHost {
    const val APP_ID = "10001"
    lateinit var server: LocalGsdkServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Serves [files] and [downloadConfig], points the GSDK server URL at them, and starts the host, which starts the module. */
    fun start(files: Map<String, ByteArray> = emptyMap(), downloadConfig: String = "{}"): IDownloadService {
        val folder = Files.createTempDirectory("served").toFile()
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        server = LocalGsdkServer(folder).also { it.downloadConfig = downloadConfig }
        ChannelConstants.GSDK_SERVER_URL = server.url
        startHost()
        return ModuleManager.getService(IDownloadService::class.java)!!
    }

    /** Starts the host (again) and lets the module's settings request come back. */
    fun startHost() {
        val requests = server.requests.size
        GameSdkHost.start(app, SdkConfig(APP_ID, app.packageName))
        waitFor { server.requests.size > requests }
        idle(300)
    }

    /** Runs the main looper, in step with the clock, until [condition] holds. */
    fun waitFor(timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            idle(10)
        }
    }

    fun idle(ms: Long) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun bytes(size: Int) = ByteArray(size) { (it * 31 + it / 251).toByte() }
}
