package com.lannotra.client.session

/**
 * The device id is always set; token, display name and expiry stay null until an activation is
 * saved.
 */
data class ClientSession(
    val deviceId: String,
    val deviceToken: String?,
    val displayName: String?,
    val expiresAtUtc: String?,
)
