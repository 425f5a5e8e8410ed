/*
 * Runs the catalogue cut flow in MainActivity under Robolectric, with ShadowPlotter registered as
 * a shadow. Each test signs in as ivan and opens the Тест квадрат 10mm pattern of iPhone 15 Pro
 * Max. It then checks what a cut spends: the store's cuts, its film cells and the cut history. The
 * plotter counts as connected only after ShadowPlotter.attach; the third test expects the
 * not-connected message before attaching.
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
class CatalogCutTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The pattern list is asserted before the click, so a missing catalogue entry fails here
     * rather than at the cut.
     */
    private fun openTestSquareAsIvan() {
        rule.signIn("ivan", "1234")
        rule.click("Каталог лекал")
        rule.click("Apple")
        rule.click("iPhone 15 Pro Max")
        rule.onNodeWithText("Тест квадрат").assertExists()
        rule.click("Тест квадрат 10mm")
    }

    /**
     * Waits up to 10 seconds for a node containing the expected text, since the cut result appears
     * after the work finishes.
     */
    private fun cutAndWait(expected: String) {
        rule.click("Вырезать")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(expected, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun adjustedPatternIsCutOnThePlotterAndSpendsCutFilmAndHistory() {
        // One sheet of Пленка is stocked for Томск so the film check passes.
        saveFilmStock(context, addFilmSheets(emptyList(), "Томск", "Пленка", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openTestSquareAsIvan()
            rule.onNodeWithText("Примерный размер: 10.0 x 10.0 мм").assertExists()
            rule.onNodeWithText("Ширина ±мм").performTextReplacement("2")
            cutAndWait("Лекало отправлено на резку")
        }
        // Sent upright, the contour is turned 90 degrees: 12 mm across the film and 10 mm along it.
        val (across, along) = ShadowPlotter.sentSize()
        // 400 units across for 10 mm means 40 units per mm, so 480 along is the 12 mm width after
        // the +2 mm adjustment.
        assertEquals(400f, across, 0f)
        assertEquals(480f, along, 1f)
        // One cut from 100 leaves 99, and one film cell is used.
        assertEquals(99, getCutsForStore(loadStoreAccounts(context), "Томск"))
        assertEquals(1, getFilmStockItem(loadFilmStock(context), "Томск", "Пленка").usedCells)
        val cut = loadCutHistory(context).single()
        assertEquals(listOf("Обычный рез", "Тест квадрат 10mm", "Иван"), listOf(cut.cutType, cut.patternName, cut.employeeName))
    }

    @Test
    fun savedAdjustmentIsOfferedAgainAndCanBeDeleted() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTestSquareAsIvan()
            rule.onNodeWithText("Ширина ±мм").performTextReplacement("2")
            // The saved adjustment is shown again on reopening the pattern; four back clicks then
            // reach the screen with Сохранённые подгонки.
            rule.click("Сохранить подгонку")
            rule.click("Назад")
            rule.click("Тест квадрат 10mm")
            rule.onNodeWithText("Подгонка: ширина +2.0 мм, высота +0.0 мм").assertExists()
            rule.click("Назад")
            rule.click("Назад")
            rule.click("Назад")
            rule.click("Назад")
            rule.click("Сохранённые подгонки")
            rule.onNodeWithText("iPhone 15 Pro Max · Тест квадрат 10mm").assertExists()
            rule.click("Удалить подгонку")
            rule.onNodeWithText("Сохранённых подгонок нет").assertExists()
        }
        assertTrue(loadSavedAdjustments(context).isEmpty())
    }

    @Test
    fun noCutIsSpentWithoutPlotterFilmOrBalance() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTestSquareAsIvan()
            // No film is stocked, so the first attempt fails on film; stock is then added while
            // this launch is still open.
            cutAndWait("Недостаточно плёнки «Пленка»")
            saveFilmStock(context, addFilmSheets(emptyList(), "Томск", "Пленка", 1))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            openTestSquareAsIvan()
            // With film but no plotter attached, the cut fails on connection and the balance stays
            // at 100.
            cutAndWait("Плоттер не выбран или не подключён")
            assertEquals(100, getCutsForStore(loadStoreAccounts(context), "Томск"))
            // Cuts set to 0 and the reserve marked 30 used and locked, so the third attempt is
            // refused even with the plotter attached.
            saveStoreAccounts(context, updateStoreCuts(loadStoreAccounts(context), "Томск", 0), "Томск")
            saveOfflineReserve(context, listOf(OfflineReserveItem("Томск", 30, true)))
        }
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openTestSquareAsIvan()
            cutAndWait("Резы закончились. Резерв 30/30 использован.")
        }
        // None of the three refusals sent anything to the plotter or wrote history.
        assertEquals("", ShadowPlotter.sentText())
        assertTrue(loadCutHistory(context).isEmpty())
    }
}
