/*
 * Writes the config file the VPN service starts from. It copies two bundled rule-set assets into
 * filesDir/sing-box/rules, points the rule paths in the rendered config at that directory, saves
 * the result as config.json, and returns that file.
 */
package com.lannotra.client.vpn

import android.content.Context
import java.io.File
import java.io.IOException

class SingBoxConfigStore(private val context: Context) {
    private val runtimeDir = File(context.filesDir, "sing-box")
    private val rulesDir = File(runtimeDir, "rules")

    @Throws(IOException::class)
    fun prepareRuntime(renderedConfig: String): File {
        rulesDir.mkdirs()
        copyAsset("rules/geoip-ru.srs", File(rulesDir, "geoip-ru.srs"))
        copyAsset("rules/geosite-category-ru.srs", File(rulesDir, "geosite-category-ru.srs"))

        // Point rule-set paths (placeholder or default install path) at the actual rules directory.
        val configWithMaterializedRules = renderedConfig
            .replace("__ANDROID_RULES_DIR__", rulesDir.absolutePath)
            .replace("/data/user/0/com.lannotra.client/files/rules", rulesDir.absolutePath)

        val configFile = File(runtimeDir, "config.json")
        configFile.writeText(configWithMaterializedRules)
        return configFile
    }

    @Throws(IOException::class)
    private fun copyAsset(assetPath: String, destination: File) {
        // An existing non-empty copy is kept, so a changed asset is copied again only after the
        // file is deleted or emptied.
        if (destination.exists() && destination.length() > 0) return
        context.assets.open(assetPath).use { input ->
            destination.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
}
