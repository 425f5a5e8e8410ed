/*
 * Calls the pattern auto-sync directly, with no UI, against StandInServer. The first test covers a
 * full download, a skip when counts match, a cache load with the server stopped, and a failed full
 * pass once the last-sync time is old. The second checks that a cache file altered by one byte
 * yields no bytes to cut.
 */
package com.solraria.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PatternSyncRulesTest {
    @get:Rule
    val server = StandInServer()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun matchingCountsSkipThePassAndAFailedSyncKeepsTheCache() = runBlocking {
        // The first run downloads the server's two patterns.
        val (first, _) = runPatternAutoSyncOnceResult(context, "Томск")
        assertEquals(2, first.size)
        val (second, report) = runPatternAutoSyncOnceResult(context, "Томск")
        assertTrue(report.startsWith("База актуальна."))
        // The skipped pass returns the same pattern list as the full one.
        assertEquals(first, second)
        server.stop()
        // With the server stopped, the sync falls back to the local cache of two patterns and
        // reports that it did.
        val (cached, cacheReport) = runPatternAutoSyncOnceResult(context, "Томск")
        assertEquals(first, cached)
        assertTrue(cacheReport.startsWith("База загружена из локального кэша: 2 лекал."))
        // Past the hour since the last sync the full pass runs, fails, and the cache is kept.
        saveOnlinePatternSyncMeta(context, 2, 2, syncedAtMillis = 1L)
        val (kept, failure) = runPatternAutoSyncOnceResult(context, "Томск")
        assertEquals(first, kept)
        assertTrue(failure, failure.startsWith("Автосинхронизация не выполнена"))
    }

    @Test
    fun aCorruptedCacheFileGivesNoBytesToCut() = runBlocking {
        val (patterns, _) = runPatternAutoSyncOnceResult(context, "Томск")
        // Takes a Galaxy S24 pattern that the sync just cached; before tampering, its bytes read
        // back as PLT text starting with IN;.
        val item = getPatternsForModel("Galaxy S24", patterns).first()
        assertTrue(String(loadPatternBytesForCut(context, item)!!).startsWith("IN;"))
        val file = File(item.localFilePath!!)
        // Adds one to the file's last byte; loadPatternBytesForCut then returns null instead of
        // the altered content.
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertNull(loadPatternBytesForCut(context, item))
    }
}
