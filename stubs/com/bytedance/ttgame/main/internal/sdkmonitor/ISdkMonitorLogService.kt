// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.main.internal.sdkmonitor

import org.json.JSONObject

interface ISdkMonitorLogService {
    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
