/*
 * Checks the purchase, CRM report and support screens of a signed-in session against
 * StandInServer. Buying a package creates a payment on the server and starts an intent for its
 * page, but leaves the balance unchanged. Owner reports show data that the master added through
 * the API. Support starts a dial intent and a chat link. Started intents are read from the
 * Robolectric shadow activity and are not really launched.
 */
package com.solraria.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShopTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun signInWithSession(login: String, password: String) {
        // Waiting for the server balance line makes sure the server session is in place before the
        // test goes on.
        rule.signIn(login, password)
        rule.waitFor("баланс сервера")
    }

    @Test
    fun buyingAPackageOpensTheUnpaidPaymentAndCreditsNothing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signInWithSession("ivan", "1234")
            rule.click("Купить резы")
            // 50 cuts at 80 ₽ each come to 4000 ₽.
            rule.click("50 резов — 4000 ₽ (80 ₽/рез)")
            rule.click("Оплатить")
            // The first attempt has no receipt e-mail, and no payment is created.
            rule.waitFor("Платёж не создан: ")
            rule.onNodeWithText("E-mail для чека").performTextInput("shop@example.com")
            rule.click("Оплатить")
            rule.waitFor("Платёж pay-1 создан")
            scenario.onActivity { activity ->
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                // The path of the opened page ends with the payment id.
                assertEquals("/payments/pay/pay-1", opened.data!!.path)
            }
            // Creating a payment credits nothing: the balance is still 40.
            rule.onNodeWithText("Осталось резов: 40").assertExists()
        }
        val payment = server.state().getJSONArray("payments").getJSONObject(0)
        // The server's record stays unpaid and holds the 50 cuts.
        assertEquals(listOf("unpaid", "50"), listOf(payment.getString("status"), payment.getString("cuts")))
        assertEquals(40, server.state().getJSONObject("store_cuts").getInt("Томск"))
    }

    @Test
    fun ownerSeesTheCrmReportsAndOthersHaveNoWayIn() {
        // Data is added through the API before launch, so the owner's reports have one cut and one
        // warranty to show.
        val ivan = EmployeeLoginApi.login("ivan", "1234")!!
        EmployeeCrmApi.addCutHistory(ivan.token, CutHistoryItem("Томск", "Иван", "iPhone 16", "Экран", createdAt = 1_800_000_000_000L, cutType = "Обычный рез"))
        EmployeeCrmApi.registerWarranty(ivan.token, "+79001234567", "Иван", "Томск", "Apple", "iPhone 16", "Экран")
        ActivityScenario.launch(MainActivity::class.java).use {
            signInWithSession("ivan", "1234")
            // The master has no reports button.
            rule.onNodeWithText("Отчёты CRM").assertDoesNotExist()
            rule.click("Выйти")
            signInWithSession("owner", "9999")
            rule.click("Отчёты CRM")
            rule.waitFor("Томск | Иван\niPhone 16 | Экран | Обычный рез")
            rule.onNodeWithText("+79001234567 | Томск | iPhone 16 | Экран", substring = true).assertExists()
            // The one cut added above shows as резов 1 in the employee summary.
            rule.onNodeWithText("Иван (Томск): резов 1", substring = true).assertExists()
        }
    }

    @Test
    fun supportStartsTheDialAndTheChat() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signInWithSession("ivan", "1234")
            rule.click("Поддержка")
            rule.onNodeWithText("Позвонить: +7 900 000 00 00").performClick()
            scenario.onActivity { activity ->
                val dial = shadowOf(activity).nextStartedActivity
                // schemeSpecificPart is the URI with its scheme part removed, here the bare
                // number.
                assertEquals(Intent.ACTION_DIAL to "+7 900 000 00 00", dial.action to dial.data!!.schemeSpecificPart)
            }
            rule.onNodeWithText("Написать в MAX", substring = true).performClick()
            scenario.onActivity { activity ->
                val chat = shadowOf(activity).nextStartedActivity
                // The chat intent carries SUPPORT_MAX_URL unchanged as its data.
                assertEquals(Intent.ACTION_VIEW to SUPPORT_MAX_URL, chat.action to chat.dataString)
            }
        }
    }
}
