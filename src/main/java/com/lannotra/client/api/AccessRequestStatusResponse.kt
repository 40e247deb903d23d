/*
 * Carries one request's status, platform and expiry times as strings; access expiry, display name
 * and message may be null.
 */
package com.lannotra.client.api

data class AccessRequestStatusResponse(
    val requestId: String,
    val status: String,
    val platform: String,
    val expiresAtUtc: String,
    val accessExpiresAtUtc: String?,
    val displayName: String?,
    val message: String?
)
