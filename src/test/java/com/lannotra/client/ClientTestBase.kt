package com.lannotra.client

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lannotra.client.vpn.AndroidVpnService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStandIn

/**
 * Starts the API stand-in on a free loopback port with the sample accounts, and opens MainActivity
 * pointed at it, as a run here does.
 */
abstract class ClientTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var api: ApiStandIn
    protected lateinit var apiUrl: String
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startApi() {
        api = ApiStandIn.load(File("stubs/api/accounts.properties"))
        apiUrl = api.start(0)
    }

    @After
    fun stopApi() {
        scenario?.close()
        api.stop()
    }

    /** Opens MainActivity anew, as reopening the app does. */
    protected fun launch(baseUrl: String = apiUrl) {
        scenario?.close()
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_API_BASE_URL, baseUrl)
        )
    }

    protected fun onActivity(action: (MainActivity) -> Unit) {
        compose.waitForIdle()
        scenario!!.onActivity(action)
    }

    protected fun type(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    }

    protected fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    protected fun waitForText(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Whether the system lists the VPN service among the running ones. */
    protected fun setVpnServiceRunning(running: Boolean) {
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, AndroidVpnService::class.java)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(if (running) listOf(info) else emptyList())
    }

    /** Activates with a key through the form and waits for the dashboard. */
    protected fun activate(key: String, displayName: String) {
        type("Одноразовый ключ", key)
        click("Активировать ключ")
        waitForText("Активировано: $displayName")
    }
}
