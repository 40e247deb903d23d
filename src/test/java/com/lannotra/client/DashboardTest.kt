/*
 * Tests the dashboard MainActivity shows once a token is saved: refreshing the status, a token the
 * API does not know, taking a new key while connected, opening the site and restoring the VPN
 * state on reopening. reopen writes an earlier activation and the runtime state the service last
 * saved, sets whether the system lists the service as running, and launches, so the activity
 * starts as it would on a reopened app.
 */
package com.lannotra.client

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import com.lannotra.client.session.SessionStore
import com.lannotra.client.vpn.AndroidVpnService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest : ClientTestBase() {
    /** A session as an earlier activation left it, and the VPN service's last saved state. */
    private fun reopen(token: String = "earlier-token", lastState: String = "stopped", serviceRunning: Boolean = false) {
        SessionStore(app).saveActivation(token, "Earlier phone", "2030-01-01T00:00:00Z")
        // commit writes at once, so the state is in place before launch reads it.
        app.getSharedPreferences("vpn-runtime-state", Context.MODE_PRIVATE).edit().putString("last-state", lastState).commit()
        setVpnServiceRunning(serviceRunning)
        launch()
    }

    @Test
    fun checksTheAccessStatus() {
        launch()
        activate("vpn_demo_phone", "Demo phone")
        click("Обновить статус")
        waitForText("active until 2030-01-01T00:00:00Z")
        api.stop()
        click("Обновить статус")
        waitForText("Server unavailable.")
    }

    @Test
    fun anUnknownTokenAsksForANewKey() {
        // "earlier-token" is unknown to the API, so a status check ends in the session-expired
        // text.
        reopen()
        compose.onNodeWithText("Устройство: ${SessionStore(app).deviceName()}").assertExists()
        click("Обновить статус")
        waitForText("Session expired. Use a new Android key.")
    }

    @Test
    fun aNewKeyWhileConnectedStopsTheTunnel() {
        // A saved "running" with the service listed as running restores Connected. Activating a
        // new key then sends ACTION_STOP to the service and the mark shows Отключено.
        reopen(lastState = "running", serviceRunning = true)
        compose.onNodeWithText("Подключено").assertExists()
        click("Новый ключ")
        compose.onNodeWithText("Назад").assertExists()
        activate("vpn_demo_tv", "Demo TV")
        assertEquals(AndroidVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        compose.onNodeWithText("Отключено").assertExists()
    }

    @Test
    fun opensTheSite() {
        reopen()
        click("Открыть сайт")
        // Opening the site starts an ACTION_VIEW activity, which Robolectric records instead of
        // running.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://vpn-site.example/", view.dataString)
    }

    @Test
    fun restoresTheVpnStateOnReopening() {
        // "running" without the service reads as stopped, "starting" with the service stays
        // Connecting, and "failed" shows whether or not the service runs.
        reopen(lastState = "running", serviceRunning = false)
        compose.onNodeWithText("Отключено").assertExists()
        reopen(lastState = "starting", serviceRunning = true)
        compose.onNodeWithText("Подключение...").assertExists()
        reopen(lastState = "failed")
        compose.onNodeWithText("Ошибка подключения").assertExists()
    }
}
