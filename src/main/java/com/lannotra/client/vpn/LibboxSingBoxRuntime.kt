package com.lannotra.client.vpn

/**
 * A blank ABI list is shown as "unknown" in the message.
 */
internal fun requireLibboxAvailable(available: Boolean, supportedAbis: List<String>) {
    if (!available) {
        val abiList = supportedAbis.joinToString().ifBlank { "unknown" }
        throw IllegalStateException("libbox runtime is unavailable for device ABI(s): $abiList")
    }
}
