// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    /** The GSDK server; a setting (system property `gsdk.server.url`, or set by the host) that points at this machine. */
    @JvmField
    @Volatile
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://localhost")
}
