// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    /** The host's region setting for the i18n flavour: America, else Singapore. */
    @Volatile
    var america: Boolean = false

    fun isAmerica(): Boolean = america
}
