/*
 * Carries a request id with its secret, status and expiry time, all non-null strings.
 */
package com.lannotra.client.api

data class CreateAccessRequestResponse(
    val requestId: String,
    val requestSecret: String,
    val status: String,
    val expiresAtUtc: String
)
