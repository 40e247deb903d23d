/*
 * Drives the activation form of MainActivity under Robolectric against the API that ClientTestBase
 * starts: one-time keys, promo codes, the access request from sending to approval, rejection or a
 * missing request, and the Back button. Each test opens the activity with launch and then works
 * through the text of the UI. After that it reads what was saved through a SessionStore of its
 * own, built on the same application context. Several of the texts the tests wait for are shown
 * only after a network call, so those tests use waitForText rather than an immediate assertion.
 */
package com.lannotra.client

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.lannotra.client.api.VpnApiClient
import com.lannotra.client.session.PendingAccessRequest
import com.lannotra.client.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationFormTest : ClientTestBase() {
    /**
     * Robolectric gives each test a fresh application, so this store starts with empty preferences
     * every time.
     */
    private val sessionStore = SessionStore(app)

    @Test
    fun activatesWithAOneTimeKey() {
        launch()
        compose.onNodeWithText("Активация Android").assertExists()
        // The key has spaces around it and still activates, so spaces around the input must not
        // make the key fail.
        activate("  vpn_demo_phone ", "Demo phone")
        compose.onNodeWithText("Доступ до: 2030-01-01T00:00:00Z").assertExists()
        compose.onNodeWithText("Новый ключ").assertExists()
        assertEquals("Demo phone", sessionStore.load().displayName)
    }

    @Test
    fun redeemsAPromoCodeAndDropsThePendingRequest() {
        launch()
        // Sending a request first leaves a pending request saved; redeeming the promo must then
        // remove it and store a token.
        click("Отправить заявку")
        waitForText("Заявка отправлена. Дождитесь одобрения.")
        type("ВВ-5АВО9КО9", "WELCOME30")
        click("Активировать промокод")
        waitForText("Активировано: Welcome promo")
        assertNull(sessionStore.loadPendingAccessRequest())
        assertNotNull(sessionStore.load().deviceToken)
    }

    @Test
    fun sendsAnAccessRequestThenClaimsItOnceApproved() {
        launch()
        // Check status stays disabled until a request has been saved.
        compose.onNodeWithText("Проверить статус").assertIsNotEnabled()
        type("Telegram или контакт", "@tester")
        click("Отправить заявку")
        waitForText("Заявка отправлена. Дождитесь одобрения.")
        compose.onNodeWithText("Проверить статус").assertIsEnabled()

        click("Проверить статус")
        waitForText("Заявка ожидает одобрения.")
        // A pending request comes with null access fields, which must not read as the text "null".
        val pending = sessionStore.loadPendingAccessRequest()!!
        // The client is called directly with the saved id and secret, because the UI shows only
        // text and not the raw fields.
        val status = runBlocking { VpnApiClient(apiUrl).accessRequestStatus(pending.requestId, pending.requestSecret) }
        assertNull(status.accessExpiresAtUtc)
        // The API approves the request on its own side, so the next check turns the request into
        // an activation.
        api.approve(sessionStore.loadPendingAccessRequest()!!.requestId)
        click("Проверить статус")
        waitForText("Активировано: @tester")
        compose.onNodeWithText("Новый ключ").assertExists()
        assertNull(sessionStore.loadPendingAccessRequest())
    }

    @Test
    fun backReturnsToTheDashboardOnlyWithAToken() {
        launch()
        // With no token yet, Back is not shown; both the on-screen Back and the system back below
        // lead to the dashboard only once a token exists.
        compose.onNodeWithText("Назад").assertDoesNotExist()
        activate("vpn_demo_phone", "Demo phone")
        click("Новый ключ")
        click("Назад")
        compose.onNodeWithText("Активация Android").assertDoesNotExist()
        click("Новый ключ")
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Новый ключ").assertExists()
    }

    @Test
    fun refusesABareGuidAndABlankKeyWithoutARequest() {
        launch()
        // Blank input keeps the button disabled; a bare GUID is refused in the app with a hint,
        // and waitForIdle is enough because no request goes out.
        type("Одноразовый ключ", "   ")
        compose.onNodeWithText("Активировать ключ").assertIsNotEnabled()
        type("Одноразовый ключ", "123e4567-e89b-12d3-a456-426614174000")
        click("Активировать ключ")
        compose.waitForIdle()
        compose.onNodeWithText("Use the one-time key that starts with vpn_...").assertExists()
    }

    @Test
    fun activationFailuresShowTheirTextsAndKeepTheKey() {
        launch()
        type("Одноразовый ключ", "vpn_unknown")
        click("Активировать ключ")
        waitForText("Ключ не подошел. Проверь Android-ключ.")
        // The field is found by the text it holds, so each replacement also shows that the key was
        // kept after the last failure.
        compose.onNodeWithText("vpn_unknown").performTextReplacement("vpn_blocked")
        click("Активировать ключ")
        waitForText("Доступ заблокирован или истек.")
        // The same click after the API stops reaches no server, and the key still stays in the
        // field.
        api.stop()
        click("Активировать ключ")
        waitForText("Сервер недоступен.")
        compose.onNodeWithText("vpn_blocked").assertExists()
    }

    @Test
    fun promoCodeFailuresShowTheirTexts() {
        launch()
        // The phone activates first, so the promo then meets a device already bound to active
        // access.
        activate("vpn_demo_phone", "Demo phone")
        click("Новый ключ")
        type("ВВ-5АВО9КО9", "WELCOME30")
        click("Активировать промокод")
        waitForText("Этот телефон уже привязан к другому активному доступу.")
        compose.onNodeWithText("WELCOME30").performTextReplacement("SUMMER2020")
        click("Активировать промокод")
        waitForText("Промокод не найден, истек или уже использован.")
    }

    @Test
    fun checkDropsAClosedRequestAndKeepsItOnOtherCodes() {
        // A request the API does not know is saved before launch. The "/elsewhere" base URL makes
        // the check get HTTP 404, and the request is kept; on the real base URL the unknown id
        // drops it; a rejected request is dropped too and turns the check button off.
        sessionStore.savePendingAccessRequest(PendingAccessRequest("unknown-id", "secret", "2030-01-01T00:00:00Z"))
        launch("$apiUrl/elsewhere")
        click("Проверить статус")
        waitForText("Проверка не прошла: HTTP 404")
        assertNotNull(sessionStore.loadPendingAccessRequest())

        launch()
        click("Проверить статус")
        waitForText("Заявка не найдена. Отправьте новую.")
        assertNull(sessionStore.loadPendingAccessRequest())

        click("Отправить заявку")
        waitForText("Заявка отправлена. Дождитесь одобрения.")
        api.reject(sessionStore.loadPendingAccessRequest()!!.requestId)
        click("Проверить статус")
        waitForText("Заявка закрыта. Отправьте новую.")
        assertNull(sessionStore.loadPendingAccessRequest())
        compose.onNodeWithText("Проверить статус").assertIsNotEnabled()
    }
}
