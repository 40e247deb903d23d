/*
 * The contract the VPN service relies on: start may throw the listed I/O and reflection
 * exceptions, stop tears everything down, and notificationText is shown once the runtime is
 * running.
 */
package com.lannotra.client.vpn

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException

interface SingBoxRuntime {
    val notificationText: String

    @Throws(
        IOException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class,
    )
    fun start(service: AndroidVpnService, configFile: File)

    fun stop()
}
