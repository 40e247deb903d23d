package com.lannotra.client.session

/**
 * The secret is sent with every status check and claim of the request.
 */
data class PendingAccessRequest(
    val requestId: String,
    val requestSecret: String,
    val expiresAtUtc: String,
)
