/*
 * Holds the data for redeeming a promo code from one device.
 */
package com.lannotra.client.api

/**
 * Platform defaults to "android"; model, app version and contact name default to null.
 */
data class RedeemPromoCodeRequest(
    val promoCode: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String = "android",
    val deviceModel: String? = null,
    val appVersion: String? = null,
    val contactName: String? = null,
)
