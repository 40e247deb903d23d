/*
 * Runs connect and disconnect end to end under Robolectric, with the test doing the system's part.
 * connect activates a key, presses Подключить, answers the consent prompt, and then
 * startRequestedService builds AndroidVpnService from the ACTION_START intent the activity sent.
 * The service field keeps that instance so stopFrom can send it stop intents directly.
 * ShadowVpnServiceBuilder.lastEstablished holds the last tun built; it is shared across tests, so
 * it is reset before each one.
 */
package com.lannotra.client

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import com.lannotra.client.vpn.AndroidVpnService
import java.io.File
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.robolectric.ShadowVpnServiceBuilder

/** Connect and disconnect from MainActivity, with the test playing the system's part. */
@RunWith(RobolectricTestRunner::class)
class VpnConnectionTest : ClientTestBase() {
    private lateinit var service: AndroidVpnService
    private val runtimeDir get() = File(app.filesDir, "sing-box")

    @Before
    fun clearTun() {
        ShadowVpnServiceBuilder.lastEstablished = null
    }

    /** Activates, presses Connect, answers the consent prompt and starts the service it asked for. */
    private fun connect() {
        launch()
        activate("vpn_demo_phone", "Demo phone")
        click("Подключить")
        answerConsent(Activity.RESULT_OK)
        // Once the user agreed, the system asks no more.
        ShadowVpnService.setPrepareResult(null)
        startRequestedService()
    }

    private fun startRequestedService() {
        // Robolectric records started services but does not run them, so the test waits for the
        // intent and takes it off the queue itself.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(AndroidVpnService.ACTION_START, start.action)
        // The service is listed as running before it is built, so the activity's check of running
        // services sees it.
        setVpnServiceRunning(true)
        // Delivers the start intent with flags 0 and start id 1, as the system would after
        // startForegroundService.
        service = Robolectric.buildService(AndroidVpnService::class.java, start).create().startCommand(0, 1).get()
        waitForText("VPN подключен.")
    }

    private fun answerConsent(resultCode: Int) {
        // Each pass reads, on the main thread, whether the activity has asked for an activity
        // result yet; the prompt appears only after the click is handled.
        compose.waitUntil(10_000) {
            var asked = false
            onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
            asked
        }
        onActivity {
            val prompt = shadowOf(it).nextStartedActivityForResult.intent
            // Hands the chosen result back to the activity for the prompt's intent, as if the
            // system dialog had closed.
            shadowOf(it).receiveResult(prompt, resultCode, null)
        }
    }

    private fun stopFrom(intent: Intent) {
        // Start id 2 follows the first command; after stopping, the tun descriptor must be closed
        // and "stopped" saved.
        service.onStartCommand(intent, 0, 2)
        assertFalse(ShadowVpnServiceBuilder.lastEstablished!!.descriptor.fileDescriptor.valid())
        assertEquals("stopped", AndroidVpnService.readLastKnownState(app))
    }

    @Test
    fun connectsThroughTheCoreAndTheTun() {
        connect()
        val config = File(runtimeDir, "config.json").readText()
        assertTrue(config.contains("${File(runtimeDir, "rules").absolutePath}/geoip-ru.srs"))
        assertTrue(File(runtimeDir, "rules/geosite-category-ru.srs").length() > 0)
        val tun = ShadowVpnServiceBuilder.lastEstablished!!
        // Sizes and addresses of the tun as the service set them from the prepared config.
        assertEquals(1400, tun.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        // The service keeps its notification under id 42, with Disconnect as its first action.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        assertEquals("Disconnect", notification.actions[0].title)
        assertEquals("running", AndroidVpnService.readLastKnownState(app))
        compose.onNodeWithText("Подключено").assertExists()
    }

    @Test
    fun disconnectsFromTheDashboardAndFromTheNotification() {
        connect()
        // The dashboard's disconnect only sends a stop intent, which the test then delivers to the
        // service.
        click("Отключить")
        waitForText("Отключено")
        stopFrom(shadowOf(app).nextStartedService)

        click("Подключить")
        startRequestedService()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        // The notification path stops with the intent held in the PendingIntent of the action.
        stopFrom(shadowOf(notification.actions[0].actionIntent).savedIntent)
        waitForText("Disconnected")
    }

    @Test
    fun aDeniedPromptMarksTheRuntimeFailed() {
        launch()
        activate("vpn_demo_phone", "Demo phone")
        click("Подключить")
        answerConsent(Activity.RESULT_CANCELED)
        waitForText("VPN permission was not granted.")
        compose.onNodeWithText("Ошибка подключения").assertExists()
    }

    @Test
    fun aMissingConfigOrAFailingCoreEndsInFailed() {
        // A null prepare result means no consent is needed; the start intent names a config file
        // that does not exist.
        ShadowVpnService.setPrepareResult(null)
        val missing = Intent(app, AndroidVpnService::class.java).setAction(AndroidVpnService.ACTION_START)
            .putExtra(AndroidVpnService.EXTRA_CONFIG_PATH, File(runtimeDir, "none.json").path)
        val refused = Robolectric.buildService(AndroidVpnService::class.java, missing).create().startCommand(0, 1).get()
        // Started by startForegroundService, it must still go foreground before it stops.
        assertEquals(42, shadowOf(refused).lastForegroundNotificationId)
        assertEquals("VPN config is missing.", lastBroadcast().getStringExtra(AndroidVpnService.EXTRA_MESSAGE))

        // A config with only a mixed inbound and no tun must fail, and the reason is written to
        // last-error.txt.
        val noTun = File(app.filesDir, "no-tun.json").apply { writeText("""{"inbounds":[{"type":"mixed"}]}""") }
        val start = Intent(missing).putExtra(AndroidVpnService.EXTRA_CONFIG_PATH, noTun.path)
        Robolectric.buildService(AndroidVpnService::class.java, start).create().startCommand(0, 1)
        assertEquals("failed", lastBroadcast().getStringExtra(AndroidVpnService.EXTRA_STATE))
        assertEquals("failed", AndroidVpnService.readLastKnownState(app))
        assertTrue(File(runtimeDir, "last-error.txt").readText().contains("no tun inbound"))
    }

    private fun lastBroadcast(): Intent = shadowOf(app).broadcastIntents.last()
}
