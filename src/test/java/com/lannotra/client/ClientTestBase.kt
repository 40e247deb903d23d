package com.lannotra.client

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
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
    protected var scenario: ActivityScenario<MainActivity>? = null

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

    protected fun launch(baseUrl: String = apiUrl) {
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_API_BASE_URL, baseUrl)
        )
    }

    protected fun waitForText(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
