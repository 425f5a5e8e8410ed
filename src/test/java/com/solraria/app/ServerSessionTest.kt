/*
 * Runs the app UI against StandInServer to check a server session. The balance shown and spent is
 * the server's, and a cut made while the server is down is queued and sent at the next sign-in. A
 * saved session is restored at launch and deleted at log-out. Server effects are read through
 * StandInServer.state, and local ones through PendingSync, the cut history and the store accounts.
 */
package com.solraria.app

import android.content.Context
import android.os.Looper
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
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class])
class ServerSessionTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun signInAsIvan() {
        rule.signIn("ivan", "1234")
    }

    /**
     * Presses the cut button, then waits up to ten seconds for the given condition rather than for
     * a screen text.
     */
    private fun cutAndWait(done: () -> Boolean) {
        rule.click("Вырезать")
        rule.waitUntil(10_000, done)
    }

    @Test
    fun serverSignInShowsAndSpendsTheServersBalanceAndAFailedSendWaitsForTheNextSignIn() {
        // The film list is the server's once signed in; the generic film serves until then.
        saveFilmStock(context, addFilmSheets(addFilmSheets(emptyList(), "Томск", "Пленка", 1), "Томск", "Глянцевая", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.waitFor("Сервер: Иван, баланс сервера")
            // 40 is the server's balance, not the local store's 100.
            rule.onNodeWithText("Осталось резов: 40").assertExists()
            rule.click("Каталог лекал")
            rule.click("Apple")
            rule.click("iPhone 15 Pro Max")
            rule.click("Тест квадрат 10mm")
            cutAndWait { loadCutHistory(context).size == 1 }
            // The cut takes the server balance from 40 to 39.
            rule.waitFor("Осталось резов: 39")
            rule.waitUntil(10_000) { server.state().getJSONArray("cut_history").length() == 1 }
            server.stop()
            // The same job is refused for a few seconds after it was sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // This second cut cannot reach the server, so it ends up in the pending queue.
            cutAndWait { PendingSync.pendingCount(context) == 1 }
            // Four steps back lead from the cut screen to the menu that shows the pending count.
            repeat(4) { rule.click("Назад") }
            rule.waitFor("Ждут отправки в CRM: 1")
        }
        // After the two cuts, the local store balance stands at 99.
        assertEquals(99, getCutsForStore(loadStoreAccounts(context), "Томск"))
        server.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.waitFor("Сервер: Иван, баланс сервера")
        }
        // The second sign-in flushed the queued cut: the queue is empty, and the server holds both
        // history entries.
        assertEquals(0, PendingSync.pendingCount(context))
        assertEquals(2, server.state().getJSONArray("cut_history").length())
        // The flushed entry does not spend the server balance again, so it stays at 39.
        assertEquals(39, server.state().getJSONObject("store_cuts").getInt("Томск"))
    }

    @Test
    fun savedSessionIsRestoredAtStartAndClearedAtLogOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signInAsIvan()
            rule.waitFor("Сервер: Иван, баланс сервера")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The restored session is refreshed at start, so it still serves while the server is
            // down at sign-in.
            rule.waitForIdle()
            server.stop()
            signInAsIvan()
            rule.waitFor("Сервер: Иван, баланс сервера")
            // The balance shown is still the server's 40, taken from the restored session.
            rule.onNodeWithText("Осталось резов: 40").assertExists()
            rule.click("Выйти")
        }
        // Log-out removes the saved session from storage.
        assertNull(EmployeeSessionStorage.load(context))
    }
}
