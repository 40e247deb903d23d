/*
 * Converts VPN state broadcasts into the shared Compose state for runtime state, connected flag
 * and status text. Each recognised state overwrites all three holders, and the receiver keeps no
 * state of its own.
 */
package com.lannotra.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

class VpnStateReceiver(
    private val runtimeState: MutableState<String>,
    private val connected: MutableState<Boolean>,
    private val statusText: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored.
        if (intent.action != "com.lannotra.client.vpn.STATE_CHANGED") return
        val state = intent.getStringExtra("com.lannotra.client.vpn.STATE")
        val message = intent.getStringExtra("com.lannotra.client.vpn.MESSAGE").orEmpty()
        // Only "running" sets connected to true. A missing or unrecognised state leaves every
        // holder unchanged.
        when (state) {
            "starting" -> {
                runtimeState.value = "starting"
                connected.value = false
                statusText.value = "Устанавливаем защищённое соединение…"
            }
            "running" -> {
                runtimeState.value = "running"
                connected.value = true
                statusText.value = "Защищённое соединение активно."
            }
            "failed" -> {
                runtimeState.value = "failed"
                connected.value = false
                // The broadcast message is used only for failures. Because orEmpty turns an absent
                // extra into "", both missing and blank messages fall back to the default text.
                statusText.value = message.ifBlank { "VPN-туннель не запустился." }
            }
            "stopped" -> {
                runtimeState.value = "stopped"
                connected.value = false
                statusText.value = "VPN отключён."
            }
        }
    }
}
