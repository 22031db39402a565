// Stand-in for the GSDK host framework (the program that loads this module), not the real one.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/** One instance per service: the host's own, registered by the host, and the modules' own, found through META-INF/services. */
object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> register(clazz: Class<T>, service: T) {
        services[clazz] = service as Any
    }

    fun <T> getService(clazz: Class<T>): T? {
        val service = services.getOrPut(clazz) { load(clazz).firstOrNull() ?: return null }
        return clazz.cast(service)
    }

    fun <T> load(clazz: Class<T>): List<T> = ServiceLoader.load(clazz, clazz.classLoader).toList()
}
