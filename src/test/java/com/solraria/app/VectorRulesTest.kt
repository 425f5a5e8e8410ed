/*
 * Checks the app's vector rules without a device: a custom pattern's outline and cutouts, SVG
 * paths and rects, and the refusal of EPS, CDR and empty SVG imports. contours splits HP-GL output
 * back into contours, and sizes are compared in HP-GL units of 40 per mm.
 */
package com.solraria.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VectorRulesTest {
    private fun contours(hpgl: ByteArray): List<List<HpglPoint>> {
        val result = mutableListOf<MutableList<HpglPoint>>()
        // A pen-up point starts a new contour, and each pen-down point joins the last one. The
        // output must open with a pen-up point, or last() throws on the empty list.
        parseHpglPreviewPoints(hpgl).forEach { if (!it.draw) result += mutableListOf(it) else result.last() += it }
        return result
    }

    @Test
    fun radiiLargerThanTheShapeKeepItsSizeAndCutoutsStayInsideTheOutline() {
        val hpgl = generateAdvancedPatternHpgl(70.0, 70.0, 150.0, 100.0, 100.0, 100.0, 100.0, 100.0, false,
            listOf(CustomPatternCutout("Круг", 12.0, 12.0, 8.0, 8.0, 4.0, true), CustomPatternCutout("Капсула", 35.0, 6.0, 12.0, 3.0, 1.5, true)))
        val (outline, circle, capsule) = contours(hpgl)
        // Despite radii larger than the shape, the outline must stay 2800 x 6000 units, which is
        // 70 x 150 mm, within 40 units or 1 mm.
        assertEquals(2800f, outline.maxOf { it.x } - outline.minOf { it.x }, 40f)
        assertEquals(6000f, outline.maxOf { it.y } - outline.minOf { it.y }, 40f)
        for (cutout in listOf(circle, capsule)) {
            assertTrue(cutout.all { it.x > outline.minOf { p -> p.x } && it.x < outline.maxOf { p -> p.x } && it.y > outline.minOf { p -> p.y } && it.y < outline.maxOf { p -> p.y } })
        }
        // The circle is 8 mm across, 12 mm from the left and from the top edge.
        assertEquals(320f, circle.maxOf { it.x } - circle.minOf { it.x }, 2f)
        // The top edge is the outline's largest y, so 12 mm below it is maxY - 480 units, where
        // the circle's centre must fall within 2 units.
        assertEquals(outline.maxOf { it.y } - 480f, (circle.maxOf { it.y } + circle.minOf { it.y }) / 2, 2f)
    }

    @Test
    fun svgPathCommandsAndRectsBecomeContours() {
        val svg = """<svg viewBox="0 0 100 100"><path d="M10 10 H60 V40 L10 40 Z" id="p1"/><rect rx="2" x="70" y="70" width="20" height="10"/></svg>"""
        val (path, rect) = contours(convertSvgToHpglBasic(svg, targetWidthMm = 100f, marginMm = 0f))
        // A viewBox 100 wide drawn 100 mm wide makes one unit 1 mm, or 40 HP-GL units. y is
        // flipped, so M10 10 lands at (400, 3600) because 100 - 10 = 90 mm.
        assertEquals(listOf(400f to 3600f, 2400f to 3600f, 2400f to 2400f, 400f to 2400f, 400f to 3600f), path.map { it.x to it.y })
        assertEquals(800f to 400f, (rect.maxOf { it.x } - rect.minOf { it.x }) to (rect.maxOf { it.y } - rect.minOf { it.y }))
        // The rect's y 70..80 flips to 20..30 mm, so its lowest point is 800, and rx leaves its 20
        // x 10 mm box unchanged.
        assertEquals(2800f to 800f, rect.minOf { it.x } to rect.minOf { it.y })
    }

    @Test
    fun epsAndCdrAreRefusedWithTheirReason() {
        // For a file that cannot be read, the result holds null in place of HP-GL and gives the
        // reason as text.
        val (eps, epsText) = convertImportedVectorToHpgl("logo.eps", ByteArray(4))
        assertNull(eps)
        assertTrue(epsText.startsWith("EPS напрямую на Android пока не разбираем"))
        assertTrue(convertImportedVectorToHpgl("logo.cdr", ByteArray(4)).second.startsWith("CDR — закрытый формат Corel"))
        assertTrue(convertImportedVectorToHpgl("empty.svg", "<svg width=\"10\"></svg>".toByteArray()).second.startsWith("Ошибка конвертации"))
    }
}
