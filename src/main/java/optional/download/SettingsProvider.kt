/*
 * Fetches download settings from the GSDK server through the app's Retrofit service and converts
 * the reply into a k object. a() sends the request, passes a successful SettingsResponse to
 * parseSettings, and builds a fresh k in every other case.
 */
package optional.download

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import g.wrapper.news_common.settings_manager_v2.j
import g.wrapper.news_common.settings_manager_v2.k
import g.wrapper.news_common.settings_manager_v2.m
import org.json.JSONException
import org.json.JSONObject

class SettingsProvider : j {

    override fun a(): k {
        // The !! throws if no IRetrofitService is registered with ModuleManager.
        val settingsApi =
            ModuleManager.getService(IRetrofitService::class.java)!!
                .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
                .create(
                    DownloadSettingsApi::class.java
                )

        val call = settingsApi.fetchSettings(true, "gsdk")
        var response: SettingsResponse? = null
        try {
            // Any exception here is printed and handled the same way as an empty response.
            response = call.a().f() as SettingsResponse?
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var settings: k
        if (response != null && response.isSuccess()) {
            // A successful reply with null data makes parseSettings return null, which is replaced
            // by a fresh k.
            settings = parseSettings(response) ?: k()
        } else {
            settings = k()
            settings.a = false
        }
        return settings
    }

    private fun parseSettings(response: SettingsResponse): k? {
        if (response.data != null) {
            val result = k()
            try {
                // A null settings or vidInfo becomes an empty JSONObject. On a JSONException the
                // fields already set are kept and the partly filled result is still returned.
                val settingsObj =
                    if (response.data!!.settings != null) JSONObject(response.data!!.settings.toString()) else JSONObject()
                result.a = response.isSuccess()
                result.b = m(settingsObj, null)
                val vidInfoObj =
                    if (response.data!!.vidInfo != null) JSONObject(response.data!!.vidInfo.toString()) else JSONObject()
                result.c = vidInfoObj
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return result
        }
        return null
    }
}
