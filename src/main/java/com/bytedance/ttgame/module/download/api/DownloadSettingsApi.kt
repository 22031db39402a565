/*
 * Declares one method, tied by annotation to the settings path, that takes a flag and a nullable
 * caller name and returns a cw of SettingsResponse.
 */
package com.bytedance.ttgame.module.download.api

import optional.download.SettingsResponse
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.eb
import g.wrapper.baselib.ttnet.ei
import g.wrapper.baselib.ttnet.fa

interface DownloadSettingsApi {
    /**
     * callerName may be null; its annotation pairs it with the caller_name key.
     */
    @ei(a = "/service/settings/v3/")
    fun fetchSettings(
        @eb allowSaveToFile: Boolean,
        @fa(a = "caller_name") callerName: String?
    ): cw<SettingsResponse>
}
