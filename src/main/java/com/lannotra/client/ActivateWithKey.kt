/*
 * Activates this device with a typed key and reflects the result in shared Compose state holders
 * passed in by the caller. It sets busy, sends an ActivateRequest through the API client, and
 * saves the returned token, name and expiry through the session store. It then reloads the session
 * from that store. Any failure changes only the status text, and busy is cleared in every outcome.
 */
package com.lannotra.client

import androidx.compose.runtime.MutableState

import com.lannotra.client.api.ActivateRequest
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.session.ClientSession
import com.lannotra.client.session.SessionStore
import com.lannotra.client.vpn.VpnController

internal suspend fun activateWithKey(
    apiClient: VpnApiClient,
    sessionStore: SessionStore,
    vpnController: VpnController,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    activationKey: MutableState<String>,
    session: MutableState<ClientSession>,
    usingNewKey: MutableState<Boolean>,
    runtimeState: MutableState<String>,
    connected: MutableState<Boolean>,
) {
    busy.value = true
    statusText.value = "Activating..."
    try {
        // The key is trimmed before sending, so a pasted "  K1 " goes out as "K1". The device id
        // comes from the current session.
        val result = apiClient.activate(
            ActivateRequest(
                activationKey = activationKey.value.trim(),
                deviceId = session.value.deviceId,
                deviceName = sessionStore.deviceName(),
                deviceModel = sessionStore.deviceModel(),
                appVersion = BuildConfig.VERSION_NAME,
            )
        )
        sessionStore.saveActivation(result.deviceToken, result.displayName, result.expiresAtUtc)
        // The tunnel is disconnected and marked stopped only when a replacement key was being
        // entered.
        if (usingNewKey.value) {
            vpnController.disconnect()
            runtimeState.value = "stopped"
            connected.value = false
        }
        // This reload runs after saveActivation, so the session state is read back after the new
        // activation has been saved.
        session.value = sessionStore.load()
        usingNewKey.value = false
        activationKey.value = ""
        statusText.value = "Активировано: ${result.displayName}"
    } catch (error: VpnApiException) {
        // HTTP 401 and 403 get their own messages, and any other status is shown with its code.
        // Non-API exceptions fall to the catch below.
        statusText.value = when (error.statusCode) {
            401 -> "Ключ не подошел. Проверь Android-ключ."
            403 -> "Доступ заблокирован или истек."
            else -> "Активация не прошла: HTTP ${error.statusCode}"
        }
    } catch (_: Exception) {
        statusText.value = "Сервер недоступен."
    } finally {
        busy.value = false
    }
}
