/*
 * Asks the server about a stored access request and applies the answer to the Compose state
 * holders passed in. On "approved" it claims the request and saves the activation. If usingNewKey
 * is set, it stops the VPN. It then clears the pending request and reloads the session. Closed
 * statuses and 401/403 errors discard the pending request, while other answers keep it for a later
 * check. busy is true for the whole call and reset in finally on every path.
 */
package com.lannotra.client

import androidx.compose.runtime.MutableState
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.session.ClientSession
import com.lannotra.client.session.PendingAccessRequest
import com.lannotra.client.session.SessionStore
import com.lannotra.client.vpn.VpnController

internal suspend fun checkAccessRequest(
    apiClient: VpnApiClient,
    pending: PendingAccessRequest,
    sessionStore: SessionStore,
    vpnController: VpnController,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    usingNewKey: MutableState<Boolean>,
    runtimeState: MutableState<String>,
    connected: MutableState<Boolean>,
    pendingAccessRequest: MutableState<PendingAccessRequest?>,
    session: MutableState<ClientSession>,
) {
    busy.value = true
    statusText.value = "Проверяем заявку..."
    try {
        val status = apiClient.accessRequestStatus(
            requestId = pending.requestId,
            requestSecret = pending.requestSecret,
        )
        // The status is lowercased first, so "Approved" matches too; any unrecognised value,
        // including an empty one, falls to else and keeps the request.
        when (status.status.lowercase()) {
            "approved" -> {
                val activation = apiClient.claimAccessRequest(
                    requestId = pending.requestId,
                    requestSecret = pending.requestSecret,
                )
                // If claiming or saving throws, the catch blocks below run and the pending request
                // is left in place.
                sessionStore.saveActivation(
                    token = activation.deviceToken,
                    displayName = activation.displayName,
                    expiresAtUtc = activation.expiresAtUtc,
                )
                // The running tunnel is stopped and the shared runtime state is reset so the UI
                // shows it as disconnected.
                if (usingNewKey.value) {
                    vpnController.disconnect()
                    runtimeState.value = "stopped"
                    connected.value = false
                }
                sessionStore.clearPendingAccessRequest()
                pendingAccessRequest.value = null
                // The session is reloaded from the store so it picks up the token just saved.
                session.value = sessionStore.load()
                usingNewKey.value = false
                statusText.value = "Активировано: " + activation.displayName
                // Returning here still runs finally, so busy is reset.
                return
            }
            "rejected", "expired", "claimed" -> {
                sessionStore.clearPendingAccessRequest()
                pendingAccessRequest.value = null
                statusText.value = "Заявка закрыта. Отправьте новую."
            }
            else -> {
                statusText.value = "Заявка ожидает одобрения."
            }
        }
    } catch (error: VpnApiException) {
        statusText.value = when (error.statusCode) {
            202 -> "Заявка ожидает одобрения."
            401 -> "Заявка не найдена. Отправьте новую."
            403 -> "Заявка отклонена или истекла."
            else -> "Проверка не прошла: HTTP " + error.statusCode
        }
        // Only 401 and 403 discard the request; 202 and other codes keep it so the user can check
        // again.
        if (error.statusCode == 401 || error.statusCode == 403) {
            sessionStore.clearPendingAccessRequest()
            pendingAccessRequest.value = null
        }
    } catch (error: Exception) {
        statusText.value = "Сервер недоступен."
    } finally {
        busy.value = false
    }
}
