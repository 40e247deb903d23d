/*
 * Keeps the client's session in a private SharedPreferences file: a device id made on the first
 * load, the activation token with its display name and expiry, and a pending access request whose
 * three fields are written and removed together. load builds a ClientSession from whatever is
 * stored, so the token fields stay null until saveActivation runs. Every write goes through apply,
 * which updates the in-memory preferences at once and writes the file in the background. The
 * device name and model come from system settings and Build, not from the file.
 */
package com.lannotra.client.session

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val contentResolver = context.contentResolver

    /**
     * The device id is made once, on the first load, and kept from then on.
     */
    fun load(): ClientSession {
        // A new UUID is saved with apply, which updates the in-memory preferences at once, so a
        // later load in the same process reads the same id back.
        val deviceId = preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also {
                preferences.edit().putString(KEY_DEVICE_ID, it).apply()
            }
        return ClientSession(
            deviceId = deviceId,
            deviceToken = preferences.getString(KEY_DEVICE_TOKEN, null),
            displayName = preferences.getString(KEY_DISPLAY_NAME, null),
            expiresAtUtc = preferences.getString(KEY_EXPIRES_AT, null),
        )
    }

    /**
     * The three values go in one editor, so they appear together; the device id and any pending
     * request are left as they are, and a caller must clear the request itself.
     */
    fun saveActivation(token: String, displayName: String, expiresAtUtc: String) {
        preferences.edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_EXPIRES_AT, expiresAtUtc)
            .apply()
    }

    /**
     * Null unless all three parts of a request were saved.
     */
    fun loadPendingAccessRequest(): PendingAccessRequest? {
        // Each missing key returns null on its own, so a request with only some of its keys stored
        // reads as no request at all instead of one with empty fields.
        val requestId = preferences.getString(KEY_REQUEST_ID, null) ?: return null
        val requestSecret = preferences.getString(KEY_REQUEST_SECRET, null) ?: return null
        val expiresAtUtc = preferences.getString(KEY_REQUEST_EXPIRES_AT, null) ?: return null
        return PendingAccessRequest(requestId, requestSecret, expiresAtUtc)
    }

    fun savePendingAccessRequest(request: PendingAccessRequest) {
        preferences.edit()
            .putString(KEY_REQUEST_ID, request.requestId)
            .putString(KEY_REQUEST_SECRET, request.requestSecret)
            .putString(KEY_REQUEST_EXPIRES_AT, request.expiresAtUtc)
            .apply()
    }

    /**
     * Only the request keys go; the device id and the activation stay.
     */
    fun clearPendingAccessRequest() {
        preferences.edit()
            .remove(KEY_REQUEST_ID)
            .remove(KEY_REQUEST_SECRET)
            .remove(KEY_REQUEST_EXPIRES_AT)
            .apply()
    }

    /**
     * The name the user gave the device where the system keeps one, else maker and model.
     */
    fun deviceName(): String =
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Only the model, with no maker, unlike the fallback in deviceName.
     */
    fun deviceModel(): String = Build.MODEL

    /**
     * These keys name values already on disk, so renaming one leaves the value saved under the old
     * key unread.
     */
    private companion object {
        const val PREFERENCES = "client-session"
        const val KEY_DEVICE_ID = "device-id"
        const val KEY_DEVICE_TOKEN = "device-token"
        const val KEY_DISPLAY_NAME = "display-name"
        const val KEY_EXPIRES_AT = "expires-at-utc"
        const val KEY_REQUEST_ID = "access-request-id"
        const val KEY_REQUEST_SECRET = "access-request-secret"
        const val KEY_REQUEST_EXPIRES_AT = "access-request-expires-at-utc"
    }
}
