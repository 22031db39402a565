// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.main.internal

interface IGameSdkConfigService {
    fun getUniqueId(): String
}
