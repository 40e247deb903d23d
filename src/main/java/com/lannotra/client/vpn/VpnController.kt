/*
 * Gives the UI its entry points to the VPN service. prepareIntent returns the consent activity to
 * launch, or null once consent is granted. connect and disconnect send the start and stop intents.
 */
package com.lannotra.client.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.io.File

class VpnController(private val context: Context) {
    fun prepareIntent(): Intent? = VpnService.prepare(context)

    fun connect(configFile: File) {
        val intent = Intent(context, AndroidVpnService::class.java)
            .setAction(AndroidVpnService.ACTION_START)
            .putExtra(AndroidVpnService.EXTRA_CONFIG_PATH, configFile.absolutePath)
        // startForegroundService requires a startForeground call soon after; startVpn makes that
        // call on both its success and its missing-config paths.
        context.startForegroundService(intent)
    }

    fun disconnect() {
        context.startService(
            Intent(context, AndroidVpnService::class.java).setAction(AndroidVpnService.ACTION_STOP)
        )
    }
}
