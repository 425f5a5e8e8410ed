/*
 * Drives the skin print screen for the Экран pattern of iPhone 15 Pro Max through Compose UI steps
 * on Robolectric, and checks what leaves the app. It checks print jobs caught by ShadowPrinting
 * and rendered to a bitmap through ShadowPdfPages, and HP-GL bytes caught by ShadowPlotter. Each
 * test launches MainActivity itself, since the rule is empty, and calls openScreenPatternAsIvan
 * before the other helpers. pickBlueImage answers the image request with a blue PNG, and
 * printedPage presses Печать and renders the single job held. Positions are checked in millimetres
 * and turned into page pixels by px.
 */
package com.solraria.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.print.PrintAttributes
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPlotter::class, ShadowPrinting::class, ShadowPdfPages::class, ShadowPdfPages.ShadowPage::class])
class SkinPrintTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Presses a control of the skin print list, scrolled into view first. */
    private fun press(text: String) {
        // onNode needs exactly one scrollable node on screen, or it fails; scrolling it to the
        // matching child first lets the click reach controls below the visible part of the list.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /** The "Экран" pattern of iPhone 15 Pro Max chosen on the skin print screen, as ivan. */
    private fun openScreenPatternAsIvan() {
        // Jobs live in a companion list shared by every test in the process, so jobs from earlier
        // tests are dropped before this one prints.
        ShadowPrinting.jobs.clear()
        rule.signIn("ivan", "1234")
        rule.click("Печать скина")
        rule.click("Apple")
        rule.click("iPhone 15 Pro Max")
        rule.click("Тест квадрат")
        press("Экран")
        rule.waitFor("Лекало: Экран")
    }

    private fun pickBlueImage(scenario: ActivityScenario<MainActivity>) {
        val png = File(context.cacheDir, "skin.png")
        // The image is all blue, so any part of it that lands on the page must read exactly
        // Color.BLUE.
        val image = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        press("Выбрать картинку")
        // Robolectric opens no picker, so the request the app started is taken from the activity
        // and answered with the PNG's file Uri, as if the user had chosen it.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        rule.waitFor("Картинка выбрана")
    }

    private fun printedPage(): Bitmap {
        press("Печать")
        rule.waitFor("Окно печати открыто")
        // single() fails unless exactly one job was handed over, which is why
        // openScreenPatternAsIvan clears the list.
        return ShadowPrinting.render(ShadowPrinting.jobs.single())
    }

    /**
     * Millimetres to page pixels: mm * 72 / 25.4 gives points, and each point is 4 pixels. For
     * example, 45 mm is 127.56 pt, or 510.2 px, rounded to 510.
     */
    private fun px(mm: Float) = Math.round(mm * 72f / 25.4f * ShadowPdfPages.PIXELS_PER_POINT)

    private fun Bitmap.colorAt(xMm: Float, yMm: Float) = getPixel(px(xMm), px(yMm))

    /** A line crosses the point: some pixel within a fifth of a millimetre is dark. */
    private fun Bitmap.markAt(xMm: Float, yMm: Float): Boolean = (-2..2).any { dx ->
        (-2..2).any { dy ->
            val pixel = getPixel(px(xMm) + dx, px(yMm) + dy)
            // Dark means the three channels add up to under 150 of 765, so neither white paper nor
            // the blue image (255 in blue) counts.
            Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 150
        }
    }

    @Test
    fun printHandsAnA4JobShowingTheImageInsideThePatternWithCornerMarks() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openScreenPatternAsIvan()
            // Printing before an image is chosen must show only a hint and hand no job to the
            // print manager.
            press("Печать")
            rule.waitFor("Сначала выберите картинку")
            assertTrue(ShadowPrinting.jobs.isEmpty())

            pickBlueImage(scenario)
            val page = printedPage()
            val job = ShadowPrinting.jobs.single()
            assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes!!.mediaSize)
            assertTrue(job.name, job.name.contains("iPhone 15 Pro Max Экран"))
            // Экран is 70 x 151 mm, 10 mm from the sheet edge; the image fills it and 10 mm of bleed.
            assertEquals(Color.BLUE, page.colorAt(45f, 85f))
            // The pattern spans 10..80 x 10..161 mm. (2, 169) lies inside the 10 mm bleed and is
            // still blue, while (95, 85) and (45, 176) lie past the 90 and 171 mm edges of the
            // bleed.
            assertEquals(Color.BLUE, page.colorAt(2f, 169f))
            assertEquals(Color.WHITE, page.colorAt(95f, 85f))
            assertEquals(Color.WHITE, page.colorAt(45f, 176f))
            // Corner marks start 1.5 mm outside the pattern and run 4 mm outward.
            assertTrue(page.markAt(6.5f, 8.5f))
            // The corners are at (10,10), (80,10), (10,161) and (80,161). Each checked point sits
            // 1.5 mm off an edge and 2 mm into the 4 mm run, for example 8.5 - 2 = 6.5 at the top
            // left.
            assertTrue(page.markAt(81.5f, 6.5f))
            assertTrue(page.markAt(6.5f, 162.5f))
            assertTrue(page.markAt(83.5f, 162.5f))
        }
    }

    @Test
    fun scaleAndMoveAreAppliedToTheDrawnPage() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openScreenPatternAsIvan()
            pickBlueImage(scenario)
            // Text replacement clears each field first, so the fields read 50 and 20 rather than
            // having the digits appended.
            rule.onNodeWithText("Масштаб, %").performTextReplacement("50")
            rule.onNodeWithText("Сдвиг вправо, %").performTextReplacement("20")
            val page = printedPage()
            // Half of the 90 x 171 mm bleed area, centred, then 14 mm (20% of 70 mm) to the right.
            assertEquals(Color.WHITE, page.colorAt(45f, 20f))
            // The half-size image spans x 22.5..67.5 and y 42.75..128.25 mm around the bleed's
            // centre (45, 85.5), and x 36.5..81.5 after the 14 mm shift. So y 20 is above it, x 30
            // is left of it, and (75, 85) is inside.
            assertEquals(Color.WHITE, page.colorAt(30f, 85f))
            assertEquals(Color.BLUE, page.colorAt(75f, 85f))
        }
    }

    @Test
    fun skinCutReachesThePlotterTenMillimetresInAndIsRecorded() {
        // attach clears bytes kept from earlier tests and saves a permitted plotter as the
        // selected device before the app starts.
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openScreenPatternAsIvan()
            press("Резка скина")
            rule.waitFor("Резка скина Epson записана в историю")
            press("Назад")
            // press scrolls the print list to reach the first Назад, and the three further screens
            // are left with click.
            repeat(3) { rule.click("Назад") }
            rule.click("Статистика за день")
            rule.waitFor("iPhone 15 Pro Max | Экран (печать)")
        }
        // Points are in HP-GL units of 40 per mm, so 400 is the 10 mm offset from the sheet edge
        // on both axes.
        val points = parseHpglPreviewPoints(ShadowPlotter.sentText().toByteArray())
        assertEquals(400f, points.minOf { it.x }, 0f)
        assertEquals(400f, points.minOf { it.y }, 0f)
        // 2800 x 6040 units is 70 x 151 mm, the size of the Экран pattern.
        assertEquals(2800f to 6040f, ShadowPlotter.sentSize())
        assertEquals(99, getCutsForStore(loadStoreAccounts(context), "Томск"))
        // single() also proves the cut was recorded exactly once in the local history.
        assertEquals("Печать Epson + резка", loadCutHistory(context).single().cutType)
    }
}
