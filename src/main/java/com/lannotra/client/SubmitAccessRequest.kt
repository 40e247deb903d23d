/*
 * Sends a new access request built from the current device id, stored device name and model, app
 * version and an optional contact name. The returned id, secret and expiry are saved in
 * SessionStore and in pendingAccessRequest, which checkAccessRequest later reads. Errors only
 * change statusText, and busy is reset in finally.
 */
package com.lannotra.client

import androidx.compose.runtime.MutableState
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.session.ClientSession
import com.lannotra.client.session.PendingAccessRequest
import com.lannotra.client.session.SessionStore
import com.lannotra.client.api.CreateAccessRequestRequest

internal suspend fun submitAccessRequest(
    apiClient: VpnApiClient,
    sessionStore: SessionStore,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    session: MutableState<ClientSession>,
    accessRequestContact: MutableState<String>,
    pendingAccessRequest: MutableState<PendingAccessRequest?>,
) {
    busy.value = true
    statusText.value = "Отправляем заявку..."
    try {
        val response = apiClient.createAccessRequest(
            CreateAccessRequestRequest(
                deviceId = session.value.deviceId,
                deviceName = sessionStore.deviceName(),
                deviceModel = sessionStore.deviceModel(),
                appVersion = BuildConfig.VERSION_NAME,
                contactName = accessRequestContact.value.trim().ifBlank { null },
            ),
        )
        val pending = PendingAccessRequest(
            requestId = response.requestId,
            requestSecret = response.requestSecret,
            expiresAtUtc = response.expiresAtUtc,
        )
        // This point is reached only if creation succeeded, so a failed submit leaves any earlier
        // pending request untouched.
        sessionStore.savePendingAccessRequest(pending)
        pendingAccessRequest.value = pending
        statusText.value = "Заявка отправлена. Дождитесь одобрения."
    } catch (error: VpnApiException) {
        statusText.value = "Заявка не отправлена: HTTP " + error.statusCode
    } catch (error: Exception) {
        statusText.value = "Сервер недоступен."
    } finally {
        busy.value = false
    }
}
