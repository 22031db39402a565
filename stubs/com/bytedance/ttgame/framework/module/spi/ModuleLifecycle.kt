// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.framework.module.spi

interface ModuleLifecycle {
    fun onInit(subModuleContext: SubModuleContext)
}
