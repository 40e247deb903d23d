/*
 * Holds a device's access state and its expiry, kept as an unparsed UTC string.
 */
package com.lannotra.client.api

data class StatusResponse(
    val displayName: String,
    val accessState: String,
    val expiresAtUtc: String,
    val deviceName: String,
    val platform: String,
)
