// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.framework.module.spi

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

class SubModuleContext(val appContext: Context, val sdkConfig: SdkConfig)
