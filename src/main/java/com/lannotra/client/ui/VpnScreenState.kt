package com.lannotra.client.ui

enum class VpnVisualState { Connected, Connecting, Failed, Disconnected }

enum class VpnLayoutMode { Phone, WideScreen, Television }

/**
 * A saved "running" or "starting" holds only while the service still runs; a saved "failed"
 * stays, and anything else reads as "stopped".
 */
fun resolveRestoredRuntimeState(lastKnownState: String, serviceRunning: Boolean): String =
    when (lastKnownState) {
        "running", "starting" -> if (serviceRunning) lastKnownState else "stopped"
        "failed" -> "failed"
        else -> "stopped"
    }

/**
 * The screen sets isConnected only for "running", so it alone decides Connected.
 */
fun resolveVpnVisualState(runtimeState: String, isConnected: Boolean): VpnVisualState =
    when {
        isConnected -> VpnVisualState.Connected
        runtimeState == "starting" -> VpnVisualState.Connecting
        runtimeState == "failed" -> VpnVisualState.Failed
        else -> VpnVisualState.Disconnected
    }

/**
 * A TV always gets the TV layout; otherwise a screen at least 600 dp wide and wider than tall gets
 * two columns.
 */
fun selectVpnLayoutMode(isTelevision: Boolean, screenWidthDp: Int, screenHeightDp: Int): VpnLayoutMode =
    when {
        isTelevision -> VpnLayoutMode.Television
        screenWidthDp >= 600 && screenWidthDp > screenHeightDp -> VpnLayoutMode.WideScreen
        else -> VpnLayoutMode.Phone
    }
