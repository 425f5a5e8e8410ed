/*
 * Checks warranty rules against a StandInServer started for each test. One test covers local
 * lookup by phone and the one-year term. The other covers the CRM round trip: a warranty used
 * while the server is down is queued in PendingSync and sent once the server is back.
 */
package com.solraria.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WarrantyRulesTest {
    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dayMs = 24L * 60L * 60L * 1000L

    @Test
    fun localWarrantyLastsAYearAndOnlyUnusedOnesAreFound() {
        val now = System.currentTimeMillis()
        // At 364 days old the warranty is within the term, and at 366 days it is past it, on
        // either side of the 365-day expiry asserted below.
        val fresh = WarrantyItem("+7900", "S24", "Экран", createdAt = now - 364 * dayMs, used = false)
        val expired = fresh.copy(createdAt = now - 366 * dayMs)
        // fresh sets no originalStoreName, yet the match reports the store passed to the lookup.
        assertEquals("Томск", findLocalWarrantyByPhone(listOf(fresh), "Томск", "+7900")!!.originalStoreName)
        assertNull(findLocalWarrantyByPhone(listOf(expired), "Томск", "+7900"))
        assertNull(findLocalWarrantyByPhone(listOf(fresh.copy(used = true)), "Томск", "+7900"))
        assertEquals(now - 364 * dayMs + 365 * dayMs, warrantyExpireDate(fresh.createdAt))
    }

    @Test
    fun usedWarrantyIsRefusedAndAFailedUseIsQueuedThenFlushed() = runBlocking {
        val token = EmployeeLoginApi.login("ivan", "1234")!!.token
        EmployeeCrmApi.registerWarranty(token, "+7901", "Иван", "Томск", "Apple", "iPhone 16", "Экран")
        // With the server stopped, the use cannot reach it and must be queued. start reopens the
        // server with the registered warranty kept in its state file.
        server.stop()
        useWarrantyEntry(token, mapOf("+7901" to emptyList<WarrantyItem>()).entries.first(), context)
        assertEquals(1, PendingSync.pendingCount(context))
        server.start()
        // flush must report 1 for the single queued use.
        assertEquals(1, PendingSync.flush(context, token, "Томск"))
        val result = EmployeeCrmApi.checkWarranty(token, "+7901")
        assertTrue(result.used && !result.available && result.usedAtSeconds > 0)
        // A second use of an already used warranty is refused.
        assertEquals(false, EmployeeCrmApi.useWarrantyByPhone(token, "+7901"))
    }
}
