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

    private fun waitFor(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun serverMatte() = server.state().getJSONObject("stock").getJSONObject("Томск").getJSONObject("Матовая")

    @Test
    fun sheetsOfAServerFilmTypeArriveOnBothSidesAndACutWritesOffOneCellOnBoth() {
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Логин").performTextInput("ivan")
            rule.onNodeWithText("Пароль").performTextInput("1234")
            rule.onNodeWithText("Войти").performClick()
            rule.waitUntil(10_000) { filmTypes == listOf("Глянцевая", "Матовая") }
            click("Склад плёнки")
            rule.onNodeWithText("Глянцевая · 4 яч. на лист").assertExists()
            click("Матовая · 6 яч. на лист")
            rule.onNodeWithText("Листов A3 пришло").performTextInput("2")
            click("Добавить листы")
            waitFor("Матовая\nПриход листов: 2\nВсего ячеек: 12")
            rule.waitUntil(10_000) { serverMatte().getInt("sheets") == 2 }
            click("Назад")
            click("Каталог лекал")
            click("Apple")
            click("iPhone 15 Pro Max")
            click("Тест квадрат 10mm")
            click("Матовая")
            click("Вырезать")
            waitFor("Плёнка: Матовая, списано 1 яч.")
            rule.waitUntil(10_000) { serverMatte().getInt("cells_used") == 1 }
        }
        assertEquals(11, filmAvailableCells(getFilmStockItem(loadFilmStock(context), "Томск", "Матовая")))
    }
}
