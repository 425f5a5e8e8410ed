/*
 * Drives the app end to end against StandInServer and the plotter shadow to check film stock. Film
 * types come from the server, and adding sheets updates both the screen and the server's stock
 * record. A cut on a chosen film then writes off one cell on both sides. The server side is read
 * through serverMatte while the activity runs, and the local stock is read after it closes.
 */
package com.solraria.app

import android.content.Context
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
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class])
class FilmStockTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Reads the server's stock entry for film Матовая at store Томск; getJSONObject throws if the
     * store or film key is missing.
     */
    private fun serverMatte() = server.state().getJSONObject("stock").getJSONObject("Томск").getJSONObject("Матовая")

    @Test
    fun sheetsOfAServerFilmTypeArriveOnBothSidesAndACutWritesOffOneCellOnBoth() {
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("ivan", "1234")
            // Waits until the shared filmTypes list holds the server's two films, in this order,
            // before the stock screen is opened.
            rule.waitUntil(10_000) { filmTypes == listOf("Глянцевая", "Матовая") }
            rule.click("Склад плёнки")
            rule.onNodeWithText("Глянцевая · 4 яч. на лист").assertExists()
            rule.click("Матовая · 6 яч. на лист")
            rule.onNodeWithText("Листов A3 пришло").performTextInput("2")
            rule.click("Добавить листы")
            // Two A3 sheets at 6 cells per sheet give 2 × 6 = 12 cells.
            rule.waitFor("Матовая\nПриход листов: 2\nВсего ячеек: 12")
            // The screen updates first, so the test then polls the server until its sheet count
            // reaches 2.
            rule.waitUntil(10_000) { serverMatte().getInt("sheets") == 2 }
            rule.click("Назад")
            rule.click("Каталог лекал")
            rule.click("Apple")
            rule.click("iPhone 15 Pro Max")
            rule.click("Тест квадрат 10mm")
            rule.click("Матовая")
            rule.click("Вырезать")
            rule.waitFor("Плёнка: Матовая, списано 1 яч.")
            // The server's used-cell count must also reach 1, not just the text on the screen.
            rule.waitUntil(10_000) { serverMatte().getInt("cells_used") == 1 }
        }
        // 12 cells minus the one cell written off by the cut leaves 11 in the local stock, which
        // is read after the scenario has closed.
        assertEquals(11, filmAvailableCells(getFilmStockItem(loadFilmStock(context), "Томск", "Матовая")))
    }
}
