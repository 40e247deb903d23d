/*
 * Holds a device token with display name, access state, expiry and platform, all non-null strings.
 */
package com.lannotra.client.api

data class ActivateResponse(
    val deviceToken: String,
    val displayName: String,
    val accessState: String,
    val expiresAtUtc: String,
    val platform: String
)
