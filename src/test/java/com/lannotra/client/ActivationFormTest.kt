package com.lannotra.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationFormTest : ClientTestBase() {
    @Test
    fun opensOnTheActivationForm() {
        launch()
        compose.onNodeWithText("Активация Android").assertIsDisplayed()
    }
}
