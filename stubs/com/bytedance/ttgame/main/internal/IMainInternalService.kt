// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

interface IMainInternalService {
    val appContext: Context
    val sdkConfig: SdkConfig
    val deviceId: String
    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
