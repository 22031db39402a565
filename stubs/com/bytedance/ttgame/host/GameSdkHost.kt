// Stand-in for the GSDK host (the program that loads this module and serves the host's own services), not the real one.
package com.bytedance.ttgame.host

import android.content.Context
import android.util.Log
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.spi.SubModuleContext
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import g.wrapper.baselib.ttnet.hc
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** Registers the host's services, then starts every module as the host does: `ModuleLifecycle.onInit`. */
object GameSdkHost : IMainInternalService, IGameSdkConfigService, ISdkMonitorLogService, IRetrofitService {
    class Event(val name: String, val category: JSONObject?, val metric: JSONObject?, val extra: JSONObject?)

    /** Every monitor event the modules sent, in order. */
    val events = CopyOnWriteArrayList<Event>()

    override lateinit var appContext: Context
    override lateinit var sdkConfig: SdkConfig
    override val deviceId: String = UUID.randomUUID().toString()
    private val uniqueId = UUID.randomUUID().toString()

    fun start(context: Context, config: SdkConfig) {
        appContext = context.applicationContext
        sdkConfig = config
        events.clear()
        ModuleManager.register(IMainInternalService::class.java, this)
        ModuleManager.register(IGameSdkConfigService::class.java, this)
        ModuleManager.register(ISdkMonitorLogService::class.java, this)
        ModuleManager.register(IRetrofitService::class.java, this)
        ModuleManager.load(ModuleLifecycle::class.java).forEach { it.onInit(SubModuleContext(appContext, config)) }
    }

    override fun getUniqueId(): String = uniqueId

    override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Log.i("GameSdkHost", "monitorEvent $serviceName $category $metric $extra")
        events.add(Event(serviceName, category, metric, extra))
    }

    override fun createNewRetrofit(baseUrl: String): hc = hc(baseUrl)
}
