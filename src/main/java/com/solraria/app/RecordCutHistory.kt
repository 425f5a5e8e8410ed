/*
 * Sends a cut-history record to the CRM and queues it in PendingSync when the send returns false.
 */
package com.solraria.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun recordCutHistory(token: String, item: CutHistoryItem, context: Context) {
    withContext(Dispatchers.IO) {
        val ok = EmployeeCrmApi.addCutHistory(token, item)
        // An exception from addCutHistory is not caught here, so it skips the queue.
        if (!ok) {
            PendingSync.enqueueCut(context, item)
        }
    }
}
