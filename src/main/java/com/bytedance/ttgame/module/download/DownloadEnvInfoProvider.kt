/*
 * Supplies the download component with environment values: version code and name from the context,
 * device ID from the main internal service, app ID and package name from the SDK config, and a
 * domain list chosen by flavor. Each getter falls back to 0, an empty string or null when its
 * source is missing.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import optional.download.DownloadEnvInfoSource

class DownloadEnvInfoProvider(
    private val context: Context?,
    private val config: SdkConfig?
) : DownloadEnvInfoSource {

    override fun getAppVersionCode(): Long {
        // A null context yields 0 instead of a version code.
        return context?.run {
            AppInfoUtil.getAppVersionCode(this)
        } ?: 0
    }

    override fun getDeviceId(): String {
        return ModuleManager.getService(IMainInternalService::class.java)?.deviceId ?: ""
    }

    override fun getAppId(): String {
        return config?.appId ?: ""
    }

    override fun getSdkName(): String {
        return "GSDK"
    }

    override fun getContext(): Context? {
        return context
    }

    override fun getAppVersionName(): String {
        return if (context != null) {
            AppInfoUtil.getAppVersionName(context)
        } else {
            ""
        }
    }

    override fun getPackageName(): String {
        return config?.packageName ?: ""
    }

    override fun getDomains(): Array<String>? {
        // Only the i18n flavor gets a fixed domain, America or Singapore depending on
        // I18nUtils.isAmerica(). Other flavors return null.
        if (isI18nFlavor()) {
            return if (I18nUtils.isAmerica()) {
                arrayOf(DownloadService.AMERICA_DOMAIN)
            } else {
                arrayOf(DownloadService.SINGAPORE_DOMAIN)
            }
        }
        return null
    }
}
