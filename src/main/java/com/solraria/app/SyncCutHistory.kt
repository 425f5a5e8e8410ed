package com.solraria.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncCutHistory(
    token: String,
    item: CutHistoryItem,
    context: Context
) {
    // Отправляем событие в CRM.
    withContext(Dispatchers.IO) {
        val ok = EmployeeCrmApi.addCutHistory(token, item)

        // Если отправка не удалась, событие ставится в очередь.
        if (!ok) {
            // Only a false result queues the item; if the call throws, nothing is queued.
            PendingSync.enqueueCut(context, item)
        }
    }
}
