/*
 * Records a cut in history on the IO dispatcher.
 */
package com.solraria.app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCutHistory(token: String, item: CutHistoryItem, context: Context) {
    withContext(Dispatchers.IO) {
        val ok = EmployeeCrmApi.addCutHistory(token, item)
        // A failed send is queued with PendingSync instead of being dropped.
        if (!ok) PendingSync.enqueueCut(context, item)
    }
}
