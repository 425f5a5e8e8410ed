/*
 * Checks pattern sync through the UI. Signing in runs an auto-sync that downloads the server's two
 * patterns with previews, and a second sign-in reports the base as current. A manual sync picks up
 * a pattern file changed on the server, and that pattern is then cut. The files left on disk are
 * also inspected directly: each cached pattern starts with the CSPLTC1 header, and each preview is
 * a PNG.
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class])
class PatternSyncTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun signInAsIvan() {
        rule.signIn("ivan", "1234")
    }

    @Test
    fun autoSyncDownloadsEncryptedPatternsWithPreviewsAndTheNextOneSkipsTheHeavyPass() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.waitFor("Скачано новых/обновлённых PLT: 2")
            rule.click("Каталог лекал")
            rule.click("Samsung")
            rule.click("Galaxy S24")
            rule.onNodeWithText("Экран").assertExists()
            rule.onNodeWithText("Корпус").assertExists()
            // Three steps back return from the pattern list to the menu that holds Выйти.
            repeat(3) { rule.click("Назад") }
            rule.click("Выйти")
            signInAsIvan()
            // The second sign-in in the same run finds nothing new to download.
            rule.waitFor("База актуальна.")
        }
        val cached = encryptedPatternsDir(context).listFiles()!!.toList()
        assertEquals(2, cached.size)
        // Each cached file starts with the seven ASCII bytes CSPLTC1, not with plain PLT text.
        assertTrue(cached.all { it.readBytes().copyOfRange(0, 7).toString(Charsets.UTF_8) == "CSPLTC1" })
        // Bytes 1 to 3 of a PNG file spell PNG, after the leading non-ASCII byte.
        assertTrue(loadOnlinePatterns(context).all { File(it.previewLocalPath!!).readBytes().copyOfRange(1, 4).toString(Charsets.US_ASCII) == "PNG" })
    }

    @Test
    fun manualSyncPicksUpAChangedFileWhichIsThenCutFromTheCache() {
        saveFilmStock(context, addFilmSheets(addFilmSheets(emptyList(), "Томск", "Пленка", 1), "Томск", "Глянцевая", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.waitFor("Скачано новых/обновлённых PLT: 2")
            // Rewriting Экран on the server as a closed 800 × 800 unit square makes exactly one
            // file differ, so the manual sync downloads one.
            File(server.patternsDir, "Samsung/Galaxy S24/Экран.plt").writeText("IN;\nPU0,0;\nPD800,0;\nPD800,800;\nPD0,800;\nPD0,0;\nPU;\n")
            rule.click("Синхронизировать лекала и каталог")
            rule.waitFor("Скачано новых/обновлённых PLT: 1")
            rule.click("Каталог лекал")
            rule.click("Samsung")
            rule.click("Galaxy S24")
            rule.click("Экран")
            rule.click("Вырезать")
            rule.waitFor("Лекало отправлено на резку: Экран")
        }
        // The cut used the newly cached file: its extents are the new square's 800 × 800 units.
        assertEquals(800f to 800f, ShadowPlotter.sentSize())
    }
}
