/*
 * Drives the warranty screens of MainActivity against a StandInServer, then checks both sides: the
 * server's state file and the app's local stores. The first test registers a warranty on a cut
 * saved into today's history. The second looks a warranty up, makes the warranty cut on a plotter
 * attached through ShadowPlotter, and sees the warranty turn used. History, warranties and film
 * stock are saved before launch, so the app starts with them.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class])
class WarrantyTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val phone = "+79001234567"

    private fun signInAsIvan() {
        rule.signIn("ivan", "1234")
        // Waiting for the server line keeps later steps from running before sign-in has finished.
        rule.waitFor("Сервер: Иван, баланс сервера")
    }

    @Test
    fun warrantyOnTodaysCutIsRegisteredWithTheCrm() {
        // A createdAt one second in the past puts the cut into today's statistics.
        saveCutHistory(context, listOf(CutHistoryItem("Томск", "Иван", "iPhone 15 Pro Max", "Экран", createdAt = System.currentTimeMillis() - 1000, cutType = "Обычный рез")))
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.click("Статистика за день")
            // Only one cut was saved, so the first toggleable node selects it.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onNodeWithText("Телефон для гарантии").performTextInput(phone)
            rule.onNodeWithText("Поставить гарантию на выбранный рез").performClick()
            // The app registers the warranty without blocking the UI, so the test polls the
            // server's state file until one warranty is written.
            rule.waitUntil(10_000) { server.state().getJSONArray("warranties").length() == 1 }
        }
        val registered = server.state().getJSONArray("warranties").getJSONObject(0)
        assertEquals(listOf(phone, "Иван", "Томск", "iPhone 15 Pro Max", "Экран"),
            listOf("phone", "employee_name", "original_store_name", "model", "pattern_name").map { registered.getString(it) })
        // An empty queue shows the registration went straight to the server.
        assertEquals(0, PendingSync.pendingCount(context))
    }

    @Test
    fun lookUpThenReCutMarksTheWarrantyUsedOnBothSides() {
        val ivan = EmployeeLoginApi.login("ivan", "1234")!!
        EmployeeCrmApi.registerWarranty(ivan.token, phone, "Иван", "Томск", "Apple", "iPhone 15 Pro Max", "Тест квадрат 10mm")
        saveWarranties(context, listOf(WarrantyItem(phone, "iPhone 15 Pro Max", "Тест квадрат 10mm", createdAt = System.currentTimeMillis(), used = false, originalStoreName = "Томск")))
        // One sheet of film is in stock, so the warranty cut has film to use.
        saveFilmStock(context, addFilmSheets(emptyList(), "Томск", "Пленка", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.click("Гарантия")
            rule.click("Проверить гарантию")
            rule.waitFor("Введите номер телефона")
            // An unknown number comes first, to see the not-found answer before the real one.
            rule.onNodeWithText("Телефон клиента").performTextInput("+70000000000")
            rule.click("Проверить гарантию")
            rule.waitFor("Гарантия по этому номеру не найдена")
            rule.onNodeWithText("Телефон клиента").performTextReplacement(phone)
            rule.click("Проверить гарантию")
            rule.waitFor("Гарантия найдена: Apple iPhone 15 Pro Max\nПервая установка: Томск")
            rule.click("Гарантийный рез")
            rule.waitFor("Гарантийный рез выполнен")
            rule.click("Проверить гарантию")
            rule.waitFor("Гарантия использована\nДата использования: ")
        }
        // 400 x 400 units is 10 x 10 mm at 40 units per mm.
        assertEquals(400f to 400f, ShadowPlotter.sentSize())
        assertTrue(server.state().getJSONArray("warranties").getJSONObject(0).getBoolean("used"))
        assertTrue(loadWarranties(context).single().used)
        assertEquals("Гарантийный рез", loadCutHistory(context).single().cutType)
        assertEquals(40, server.state().getJSONObject("store_cuts").getInt("Томск"))
        // The warranty cut takes one cell of the film stock.
        assertEquals(1, getFilmStockItem(loadFilmStock(context), "Томск", "Пленка").usedCells)
    }
}
