/*
 * Calls the server client functions directly, with no UI. They run against StandInServer or a bare
 * local HttpServer that answers every request with one page. The tests cover refused logins and
 * tokens and the server's cut balance checks. They also cover the PendingSync queue while the
 * server is down and while a flush is running, and the fallback film list when a response is not
 * the expected data.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ServerClientTest {
    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun wrongPasswordAndExpiredTokenGiveNoSession() = runBlocking {
        assertNull(EmployeeLoginApi.login("ivan", "0000"))
        assertFalse(validateEmployeeToken("expired"))
        // When the token is rejected, refreshEmployeeSession leaves both the kept session and the
        // cut count untouched.
        val kept = EmployeeSession("expired", "employee", "Иван", 7)
        val session = mutableStateOf<EmployeeSession?>(kept)
        val cutsLeft = mutableStateOf(7)
        refreshEmployeeSession(context, "expired", session, cutsLeft)
        assertEquals(kept to 7, session.value to cutsLeft.value)
    }

    @Test
    fun serverRefusesCutsAtZeroAndGivesNothingWhenDown() {
        val max = EmployeeLoginApi.login("max", "1234")!!
        assertEquals(0, max.cutsLeft)
        // max starts with a balance of 0, so spending one cut is refused.
        assertFalse(EmployeeCrmApi.useCutBalance(max.token, 1, "normal_cut"))
        val ivan = EmployeeLoginApi.login("ivan", "1234")!!
        assertTrue(EmployeeCrmApi.useCutBalance(ivan.token, 2, "normal_cut"))
        // 40 minus the 2 cuts just spent gives 38.
        assertEquals(38, EmployeeLoginApi.me(ivan.token)!!.cutsLeft)

        server.stop()
        assertNull(EmployeeLoginApi.login("ivan", "1234"))
        assertNull(loadEmployeeSession(ivan.token))
        // With the server down, the cut history is put in the pending queue rather than dropped.
        runBlocking { saveCutHistory(ivan.token, CutHistoryItem("Томск", model = "S24", patternName = "Экран", createdAt = 1L, cutType = "Обычный рез"), context) }
        assertEquals(1, PendingSync.pendingCount(context))
        server.start()
        // After restart, one flush sends the one queued item and empties the queue.
        assertEquals(1, PendingSync.flush(context, ivan.token, "Томск"))
        assertEquals(0, PendingSync.pendingCount(context))
    }

    /** A server of this machine that runs [during] and then answers every request with [page]. */
    private fun pageServer(page: String, during: () -> Unit = {}): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            during()
            // With com.sun HttpServer, a length of 0 means a chunked body of any length.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(page.toByteArray()) }
        }
        start()
        System.setProperty("solraria.server.url", "http://127.0.0.1:${address.port}")
    }

    @Test
    fun anEventQueuedWhileAFlushSendsStaysQueued() {
        PendingSync.enqueueWarrantyUse(context, "+79990000001")
        val crm = pageServer("{\"ok\":true}") { PendingSync.enqueueWarrantyUse(context, "+79990000002") }
        // The flush counts only the first warranty event; the second, enqueued while that request
        // was being handled, stays in the queue.
        assertEquals(1, PendingSync.flush(context, "token", "Томск"))
        assertEquals(1, PendingSync.pendingCount(context))
        crm.stop(0)
    }

    @Test
    fun aPageInsteadOfTheStockListLeavesTheGenericFilm() {
        val portal = pageServer("<html><body>Вход в сеть</body></html>")
        // The reply is an HTML page, not a stock list, so filmTypes keeps only the generic film.
        FilmTypesApi.refreshForStore("token")
        assertEquals(listOf("Пленка"), filmTypes)
        portal.stop(0)
    }
}
