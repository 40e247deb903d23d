/*
 * Checks the rules and helpers behind the screens on their own, with no activity: restoring the
 * runtime state, choosing the visual state and the layout, when the activation form shows, the
 * check that the core library is present, rewriting the rule paths in the config, and the status
 * codes that API errors carry. Robolectric supplies the context for the config store and for
 * reading the service state. The last test starts its own API from the accounts file and stops it
 * in finally.
 */
package com.lannotra.client

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lannotra.client.api.CreateAccessRequestRequest
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.api.VpnApiException
import com.lannotra.client.ui.VpnLayoutMode
import com.lannotra.client.ui.VpnVisualState
import com.lannotra.client.ui.resolveRestoredRuntimeState
import com.lannotra.client.ui.resolveVpnVisualState
import com.lannotra.client.ui.selectVpnLayoutMode
import com.lannotra.client.vpn.AndroidVpnService
import com.lannotra.client.vpn.SingBoxConfigStore
import com.lannotra.client.vpn.requireLibboxAvailable
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun restoredRuntimeState() {
        assertEquals("running", resolveRestoredRuntimeState("running", serviceRunning = true))
        assertEquals("stopped", resolveRestoredRuntimeState("starting", serviceRunning = false))
        assertEquals("failed", resolveRestoredRuntimeState("failed", serviceRunning = false))
        assertEquals("stopped", resolveRestoredRuntimeState("unknown", serviceRunning = true))
        // In a fresh app nothing is saved yet, so the last known state reads as "stopped".
        assertEquals("stopped", AndroidVpnService.readLastKnownState(context))
    }

    @Test
    fun visualStateAndLayoutMode() {
        assertEquals(VpnVisualState.Connected, resolveVpnVisualState("running", isConnected = true))
        assertEquals(VpnVisualState.Connecting, resolveVpnVisualState("starting", isConnected = false))
        assertEquals(VpnVisualState.Failed, resolveVpnVisualState("failed", isConnected = false))
        // "running" with isConnected false is Disconnected, since only isConnected gives
        // Connected.
        assertEquals(VpnVisualState.Disconnected, resolveVpnVisualState("running", isConnected = false))
        // 960×540 is a TV and always Television; 900×600 is at least 600 wide and wider than tall,
        // so WideScreen; 600×900 is wide enough but taller than wide, so Phone.
        assertEquals(VpnLayoutMode.Television, selectVpnLayoutMode(true, 960, 540))
        assertEquals(VpnLayoutMode.WideScreen, selectVpnLayoutMode(false, 900, 600))
        assertEquals(VpnLayoutMode.Phone, selectVpnLayoutMode(false, 600, 900))
    }

    @Test
    fun activationFormShowsWithoutATokenOrForANewKey() {
        // The form shows when there is no token or when a new key was asked for; only a token with
        // no new key request hides it.
        assertTrue(shouldShowActivationForm(hasDeviceToken = false, usingNewKey = false))
        assertTrue(shouldShowActivationForm(hasDeviceToken = true, usingNewKey = true))
        assertFalse(shouldShowActivationForm(hasDeviceToken = true, usingNewKey = false))
    }

    @Test
    fun missingCoreNamesTheDeviceAbis() {
        // When the library is available, an empty ABI list throws nothing. When it is missing, the
        // message joins the ABIs with ", ", and an empty list ends in "unknown".
        requireLibboxAvailable(true, emptyList())
        val named = assertThrows(IllegalStateException::class.java) { requireLibboxAvailable(false, listOf("arm64-v8a", "x86_64")) }
        assertEquals("libbox runtime is unavailable for device ABI(s): arm64-v8a, x86_64", named.message)
        val unknown = assertThrows(IllegalStateException::class.java) { requireLibboxAvailable(false, emptyList()) }
        assertTrue(unknown.message!!.endsWith(": unknown"))
    }

    @Test
    fun configStoreReplacesBothPlaceholdersAndKeepsRuleFiles() {
        val rules = File(context.filesDir, "sing-box/rules")
        // Both the rules-dir placeholder and the fixed app files path must become the absolute
        // rules directory under filesDir.
        val config = SingBoxConfigStore(context).prepareRuntime(
            "__ANDROID_RULES_DIR__/a.srs /data/user/0/com.lannotra.client/files/rules/b.srs"
        )
        assertEquals("${rules.absolutePath}/a.srs ${rules.absolutePath}/b.srs", config.readText())
        File(rules, "geoip-ru.srs").writeText("kept")
        // Preparing the runtime again must leave files already in the rules directory untouched.
        SingBoxConfigStore(context).prepareRuntime("{}")
        assertEquals("kept", File(rules, "geoip-ru.srs").readText())
    }

    @Test
    fun apiErrorsCarryTheirStatusCode() {
        val api = ApiStandIn.load(File("stubs/api/accounts.properties"))
        val client = VpnApiClient(api.start(0))
        try {
            // An unknown token gives 401. Claiming a request before it is approved throws
            // VpnApiException carrying 202, not a result.
            val unknown = assertThrows(VpnApiException::class.java) { runBlocking { client.status("no-such-token") } }
            assertEquals(401, unknown.statusCode)
            val request = runBlocking {
                client.createAccessRequest(CreateAccessRequestRequest("device", "Phone"))
            }
            val pending = assertThrows(VpnApiException::class.java) {
                runBlocking { client.claimAccessRequest(request.requestId, request.requestSecret) }
            }
            assertEquals(202, pending.statusCode)
        } finally {
            // The API is stopped even when an assertion fails, so its port is freed.
            api.stop()
        }
    }
}
