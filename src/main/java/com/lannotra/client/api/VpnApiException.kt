/*
 * Signals a failed API call and keeps its HTTP status code.
 */
package com.lannotra.client.api

class VpnApiException(
    val statusCode: Int,
    responseBody: String
) : RuntimeException("VPN API request failed with HTTP $statusCode: $responseBody")
