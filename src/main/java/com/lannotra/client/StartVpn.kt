/*
 * Fetches the rendered VPN config with the session token and writes it to a runtime file. It then
 * connects at once or first asks for VPN permission. The file is kept in pendingConfigFile so the
 * permission result can finish the start. Any failure sets runtimeState to "failed" with a
 * message.
 */
package com.lannotra.client

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.vpn.SingBoxConfigStore
import com.lannotra.client.vpn.VpnController

import java.io.File

internal suspend fun startVpn(
    apiClient: VpnApiClient,
    token: String,
    configStore: SingBoxConfigStore,
    vpnController: VpnController,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    busy: MutableState<Boolean>,
    runtimeState: MutableState<String>,
    statusText: MutableState<String>,
    pendingConfigFile: MutableState<File?>,
    connected: MutableState<Boolean>,
) {
    busy.value = true
    runtimeState.value = "starting"
    statusText.value = "Preparing VPN config..."
    try {
        val rendered = apiClient.config(token)
        val configFile = configStore.prepareRuntime(rendered)
        // Stored before the permission check so the launcher's result handler can find the file
        // after the user agrees.
        pendingConfigFile.value = configFile
        val prepareIntent = vpnController.prepareIntent()
        // A null intent means VPN permission is already granted.
        if (prepareIntent == null) {
            vpnController.connect(configFile)
            connected.value = false
            statusText.value = "Starting VPN..."
        } else {
            // VPN permission still needed; the launcher result continues the start.
            vpnPermissionLauncher.launch(prepareIntent)
        }
    } catch (error: VpnApiException) {
        runtimeState.value = "failed"
        // The status code picks the message: 401 means the session has expired, 403 means access
        // was refused, and any other code is shown as a number.
        statusText.value = when (error.statusCode) {
            401 -> "Session expired. Use a new Android key."
            403 -> "Access is blocked or expired."
            else -> "Config fetch failed: HTTP ${error.statusCode}"
        }
    } catch (error: Exception) {
        runtimeState.value = "failed"
        statusText.value = "Could not prepare VPN config."
    } finally {
        // Cleared even while the permission dialog is open, since launch returns without waiting
        // for the result.
        busy.value = false
    }
}
