/*
 * Returns the IDownloadService registered with ModuleManager, or otherwise a new DownloadService
 * built on each call.
 */
package optional.download

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.IDownloadService

internal object DownloadServiceProvider {
    fun getDownloadService(): IDownloadService {
        return ModuleManager.getService(IDownloadService::class.java) ?: DownloadService()
    }
}
