/*
 * On module init, stores the sub-module context in the static moduleContext, which is null until
 * then, and starts the download monitor with its app context and SDK config.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.spi.SubModuleContext
import com.bytedance.ttgame.module.download.api.IDownloadService
import kotlin.jvm.JvmField

class Lifecycle : ModuleLifecycle {

  companion object {
    @JvmField
    var moduleContext: SubModuleContext? = null
  }

  override fun onInit(subModuleContext: SubModuleContext) {
    moduleContext = subModuleContext
    // The cast throws if the service is null or is not a DownloadService.
    val moduleApi = ModuleManager.getService(IDownloadService::class.java) as DownloadService
    moduleApi.initDownloadMonitor(
      subModuleContext.appContext,
      subModuleContext.sdkConfig
    )
  }
}
