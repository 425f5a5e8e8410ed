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

    private fun waitFor(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun signInAsIvan() {
        rule.onNodeWithText("Логин").performTextInput("ivan")
        rule.onNodeWithText("Пароль").performTextInput("1234")
        rule.onNodeWithText("Войти").performClick()
    }

    @Test
    fun autoSyncDownloadsEncryptedPatternsWithPreviewsAndTheNextOneSkipsTheHeavyPass() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            waitFor("Скачано новых/обновлённых PLT: 2")
            click("Каталог лекал")
            click("Samsung")
            click("Galaxy S24")
            rule.onNodeWithText("Экран").assertExists()
            rule.onNodeWithText("Корпус").assertExists()
            repeat(3) { click("Назад") }
            click("Выйти")
            signInAsIvan()
            waitFor("База актуальна.")
        }
        val cached = encryptedPatternsDir(context).listFiles()!!.toList()
        assertEquals(2, cached.size)
        assertTrue(cached.all { it.readBytes().copyOfRange(0, 7).toString(Charsets.UTF_8) == "CSPLTC1" })
        assertTrue(loadOnlinePatterns(context).all { File(it.previewLocalPath!!).readBytes().copyOfRange(1, 4).toString(Charsets.US_ASCII) == "PNG" })
    }

    @Test
    fun manualSyncPicksUpAChangedFileWhichIsThenCutFromTheCache() {
        saveFilmStock(context, addFilmSheets(addFilmSheets(emptyList(), "Томск", "Пленка", 1), "Томск", "Глянцевая", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            waitFor("Скачано новых/обновлённых PLT: 2")
            File(server.patternsDir, "Samsung/Galaxy S24/Экран.plt").writeText("IN;\nPU0,0;\nPD800,0;\nPD800,800;\nPD0,800;\nPD0,0;\nPU;\n")
            click("Синхронизировать лекала и каталог")
            waitFor("Скачано новых/обновлённых PLT: 1")
            click("Каталог лекал")
            click("Samsung")
            click("Galaxy S24")
            click("Экран")
            click("Вырезать")
            waitFor("Лекало отправлено на резку: Экран")
        }
        assertEquals(800f to 800f, ShadowPlotter.sentSize())
    }
}
