// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.sdk.module.utils

import android.content.Context
import android.os.Build

object AppInfoUtil {
    fun getAppVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
