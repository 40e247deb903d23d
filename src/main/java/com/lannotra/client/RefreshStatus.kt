/*
 * Loads the session's access status with the token and shows it as text. The busy flag is on only
 * while the request runs. Errors become messages rather than being thrown.
 */
package com.lannotra.client

import androidx.compose.runtime.MutableState

import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException

internal suspend fun refreshStatus(
    apiClient: VpnApiClient,
    token: String,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
) {
    busy.value = true
    try {
        val status = apiClient.status(token)
        // Yields text like "active until <expiry>" when accessState is "active".
        statusText.value = status.accessState + " until " + status.expiresAtUtc
    } catch (error: VpnApiException) {
        // A 401 means the token is no longer accepted, so the user is told to get a new key.
        statusText.value = if (error.statusCode == 401) {
            "Session expired. Use a new Android key."
        } else {
            "Status failed: HTTP ${error.statusCode}"
        }
    } catch (error: Exception) {
        statusText.value = "Server unavailable."
    } finally {
        // Runs on success and on every failure, so the UI never stays busy.
        busy.value = false
    }
}
