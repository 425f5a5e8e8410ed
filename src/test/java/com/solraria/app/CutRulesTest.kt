/*
 * Unit-tests pure cut rules: the offline reserve counter, millimetre adjustment of HPGL about the
 * centre, and the layout of copies across the film width, using a square 400 units on each side.
 */
package com.solraria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CutRulesTest {
    private val square = "IN;PU100,100;PD500,100;PD500,500;PD100,500;PD100,100;PU;"

    @Test
    fun reserveGivesThirtyCutsThenLocks() {
        var reserve = emptyList<OfflineReserveItem>()
        // With 5 cuts one is spent and the reserve is untouched; at 0, each call adds one to the
        // reserve until 30 locks it and further use returns null.
        assertEquals(4 to reserve, useCutOrOfflineReserve(5, reserve, "Томск"))
        repeat(30) { reserve = useCutOrOfflineReserve(0, reserve, "Томск")!!.second }
        assertEquals(OfflineReserveItem("Томск", 30, true), getOfflineReserveItem(reserve, "Томск"))
        assertNull(useCutOrOfflineReserve(0, reserve, "Томск"))
        assertEquals(0, visibleCutsWithOfflineReserve(0, reserve, "Томск"))
    }

    @Test
    fun adjustmentStretchesAboutTheCentre() {
        // The square grows to 480 wide (+2 mm at 40 units per mm) and shrinks to 360 high, with
        // its centre x kept at 300.
        val adjusted = applyMmAdjustmentsToHpgl(square, 2f, -1f)
        val points = parseHpglPreviewPoints(adjusted.toByteArray())
        assertEquals(480f, points.maxOf { it.x } - points.minOf { it.x }, 1f)
        assertEquals(360f, points.maxOf { it.y } - points.minOf { it.y }, 1f)
        assertEquals(300f, (points.maxOf { it.x } + points.minOf { it.x }) / 2, 1f)
        assertEquals(square, applyMmAdjustmentsToHpgl(square, 0f, 0f))
    }

    @Test
    fun smartLayoutFillsRowsAcrossTheFilmWidth() {
        // On 35 mm film with 2 mm gaps, three 10 mm squares fit in a row (34 mm), so 5 copies need
        // 2 rows, each copy keeping its 4 PD moves.
        val layout = buildSmartLayoutHpgl(square, copies = 5, filmWidthMm = 35f, gapMm = 2f, autoRotate = false)!!
        assertEquals(3 to 2, layout.columns to layout.rows)
        assertEquals(5 * 4, Regex("PD").findAll(layout.hpgl).count())
    }
}
