// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.framework.module.util

/** The host's build flavour: true for the international (i18n) SDK. */
@Volatile
var i18nFlavor: Boolean = false

fun isI18nFlavor(): Boolean = i18nFlavor
