/*
 * Tests film types fetched through the StandInServer rule, and the arithmetic of local film stock.
 */
package com.solraria.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FilmRulesTest {
    @get:Rule
    val server = StandInServer()

    @Test
    fun serverFilmTypesBringTheirCellsPerSheetAndTheGenericFilmStaysWithout() {
        // Before a refresh only the generic Пленка is listed; afterwards the server's types
        // replace it, Глянцевая with 4 cells per sheet while Пленка keeps 6; once the server
        // stops, a refresh falls back to Пленка.
        val token = EmployeeLoginApi.login("ivan", "1234")!!.token
        assertEquals(listOf("Пленка"), filmTypes)
        FilmTypesApi.refreshForStore(token)
        assertEquals(listOf("Глянцевая", "Матовая"), filmTypes)
        assertEquals(4, currentFilmCellsPerSheet("Глянцевая"))
        assertEquals(6, currentFilmCellsPerSheet("Пленка"))
        server.stop()
        FilmTypesApi.refreshForStore(token)
        assertEquals(listOf("Пленка"), filmTypes)
    }

    @Test
    fun localStockCountsSixCellsASheetAndRefusesCutsBeyondIt() {
        // One sheet gives 6 cells, and with 5 used one remains: 1 fits, 2 do not, Иркутск has
        // none, and the text shows 0 sheets plus 1 cell.
        var stock = addFilmSheets(emptyList(), "Томск", "Матовая", 1)
        stock = consumeFilmCells(stock, "Томск", "Матовая", 5)
        assertTrue(canConsumeFilmCells(stock, "Томск", "Матовая", 1))
        assertFalse(canConsumeFilmCells(stock, "Томск", "Матовая", 2))
        assertFalse(canConsumeFilmCells(stock, "Иркутск", "Матовая", 1))
        assertEquals("0 лист. + 1 яч.", filmAvailableSheetsText(getFilmStockItem(stock, "Томск", "Матовая")))
    }
}
