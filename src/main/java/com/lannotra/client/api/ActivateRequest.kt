/*
 * Pairs an activation key with device details; platform defaults to "android", while model and app
 * version default to null.
 */
package com.lannotra.client.api

data class ActivateRequest(
    val activationKey: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String = "android",
    val deviceModel: String? = null,
    val appVersion: String? = null
)
