/*
 * Device details for an access request; platform defaults to "android", while model, app version
 * and contact name default to null.
 */
package com.lannotra.client.api

data class CreateAccessRequestRequest(
    val deviceId: String,
    val deviceName: String,
    val platform: String = "android",
    val deviceModel: String? = null,
    val appVersion: String? = null,
    val contactName: String? = null
)
