/*
 * Checks two ways of cutting a shape that is not in the catalogue: the built-in free-form circle,
 * and an SVG picked through the system file chooser and converted to PLT/HPGL. Each test stocks
 * one film sheet and attaches the plotter shadow before launching. Each then reads back what the
 * shadow received, as sizes in plotter units and a contour count. The first test also checks the
 * store's cut balance, the film cells and the cut history saved locally.
 */
package com.solraria.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class])
class FreeFormImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The film sheet and the plotter are both put in place before the activity is launched.
     */
    private fun launchWithPlotterAndFilm(): ActivityScenario<MainActivity> {
        saveFilmStock(context, addFilmSheets(emptyList(), "Томск", "Пленка", 1))
        ShadowPlotter.attach(context)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun signInAsIvan() {
        rule.signIn("ivan", "1234")
    }

    /** Contours of what was sent: each starts at a pen-up point. */
    private fun sentContours() = parseHpglPreviewPoints(ShadowPlotter.sentText().toByteArray()).count { !it.draw }

    @Test
    fun freeFormWithACircleIsCutAndSpendsCutFilmAndHistory() {
        launchWithPlotterAndFilm().use {
            signInAsIvan()
            rule.click("Свободная форма")
            rule.click("Вырез «Круг»")
            rule.waitFor("Примерный размер: 70.0 x 150.0 мм")
            rule.click("Вырезать")
            rule.waitFor("Самодельное лекало отправлено на резку")
        }
        // sentSize gives the job's two extents in plotter units; their order depends on how the
        // shape is laid out, so both are sorted before comparing.
        val (across, along) = ShadowPlotter.sentSize()
        // At 40 plotter units per millimetre, 70 × 150 mm is 2800 × 6000 units; each extent is
        // rounded to the nearest 40 units (1 mm) to absorb curve approximation, so for example
        // 2795 becomes 2800.
        assertEquals(listOf(2800f, 6000f), listOf(across, along).sorted().map { Math.round(it / 40f) * 40f })
        // Two pen-up starts mean two separate contours reached the plotter.
        assertEquals(2, sentContours())
        // One cut takes the store balance from 100 to 99.
        assertEquals(99, getCutsForStore(loadStoreAccounts(context), "Томск"))
        assertEquals(1, getFilmStockItem(loadFilmStock(context), "Томск", "Пленка").usedCells)
        assertEquals("Свободная форма", loadCutHistory(context).single().cutType)
    }

    @Test
    fun pickedSvgRectIsImportedAndCutAtItsSize() {
        // The file declares 50 × 30 mm with a viewBox in the same numbers, so one user unit is one
        // millimetre.
        val svg = File(context.cacheDir, "rect.svg").apply {
            writeText("""<svg xmlns="http://www.w3.org/2000/svg" width="50mm" height="30mm" viewBox="0 0 50 30"><rect x="0" y="0" width="50" height="30"/></svg>""")
        }
        launchWithPlotterAndFilm().use { scenario ->
            signInAsIvan()
            rule.click("Импорт файла")
            rule.click("Выбрать файл")
            // The chooser is never really opened: the test takes the started ACTION_OPEN_DOCUMENT
            // request from the shadow activity and returns the file's URI as the result.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(svg)))
            }
            rule.waitFor("Файл выбран: rect.svg")
            rule.click("Конвертировать")
            rule.waitFor("SVG сконвертирован в PLT/HPGL")
            // The converted size must match the millimetre size declared in the SVG.
            rule.onNodeWithText("Примерный размер: 50.0 x 30.0 мм").assertExists()
            rule.click("Открыть для резки")
            rule.click("Вырезать")
            rule.waitFor("Лекало отправлено на резку: rect.svg")
        }
        // 50 × 30 mm at 40 units per millimetre is exactly 2000 × 1200, and straight edges need no
        // rounding.
        assertEquals(listOf(1200f, 2000f), ShadowPlotter.sentSize().toList().sorted())
    }
}
