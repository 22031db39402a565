// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
