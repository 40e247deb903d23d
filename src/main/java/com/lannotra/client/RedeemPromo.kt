/*
 * Redeems a promo code for this device, following the same steps as key activation but with an
 * optional contact name and a pending access request to clear. On success it saves the returned
 * token, name and expiry. It disconnects the tunnel only when a replacement key was in use, drops
 * the pending request, reloads the session and clears the code field. HTTP errors map to specific
 * messages, any other exception reports the server as unreachable, and busy is reset in finally.
 */
package com.lannotra.client

import androidx.compose.runtime.MutableState

import com.lannotra.client.api.RedeemPromoCodeRequest
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.session.ClientSession
import com.lannotra.client.session.PendingAccessRequest
import com.lannotra.client.session.SessionStore
import com.lannotra.client.vpn.VpnController

internal suspend fun redeemPromo(
    apiClient: VpnApiClient,
    sessionStore: SessionStore,
    vpnController: VpnController,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    promoCode: MutableState<String>,
    session: MutableState<ClientSession>,
    accessRequestContact: MutableState<String>,
    usingNewKey: MutableState<Boolean>,
    runtimeState: MutableState<String>,
    connected: MutableState<Boolean>,
    pendingAccessRequest: MutableState<PendingAccessRequest?>,
) {
    busy.value = true
    statusText.value = "Проверяем промокод..."
    try {
        // A blank contact becomes null after trimming, so "   " sends no name, while " x " sends
        // "x".
        val result = apiClient.redeemPromoCode(
            RedeemPromoCodeRequest(
                promoCode = promoCode.value.trim(),
                deviceId = session.value.deviceId,
                deviceName = sessionStore.deviceName(),
                deviceModel = sessionStore.deviceModel(),
                appVersion = BuildConfig.VERSION_NAME,
                contactName = accessRequestContact.value.trim().ifBlank { null },
            )
        )
        sessionStore.saveActivation(result.deviceToken, result.displayName, result.expiresAtUtc)
        if (usingNewKey.value) {
            vpnController.disconnect()
            runtimeState.value = "stopped"
            connected.value = false
        }
        // The pending request is cleared only on success, first in the store and then in state. A
        // failed redemption leaves it in place.
        sessionStore.clearPendingAccessRequest()
        pendingAccessRequest.value = null
        session.value = sessionStore.load()
        usingNewKey.value = false
        promoCode.value = ""
        statusText.value = "Активировано: ${result.displayName}"
    } catch (error: VpnApiException) {
        // 401 means the code is unknown, expired or used, and 403 means this phone is bound to
        // other active access. Other codes are shown as numbers.
        statusText.value = when (error.statusCode) {
            401 -> "Промокод не найден, истек или уже использован."
            403 -> "Этот телефон уже привязан к другому активному доступу."
            else -> "Промокод не принят: HTTP ${error.statusCode}"
        }
    } catch (_: Exception) {
        statusText.value = "Сервер недоступен."
    } finally {
        busy.value = false
    }
}
