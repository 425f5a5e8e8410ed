/*
 * Refreshes online patterns and then the server catalog, writing the results into Compose state. A
 * failed download becomes an empty list paired with an error message. An empty list keeps the
 * cached patterns rather than clearing them. The catalog replaces state only when it loads and is
 * non-empty. State writes run after each withContext returns, so they happen on the caller's
 * dispatcher.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncOnlineAndCatalog(
    context: Context,
    storeName: String,
    onlineSyncMessage: MutableState<String>,
    onlinePatterns: MutableState<List<OnlinePattern>>,
    serverCatalog: MutableState<Map<String, Map<String, List<String>>>>
) {
    val result = withContext(Dispatchers.IO) {
        try {
            downloadOnlinePatternsFromCustomskinsServer(
                context = context,
                storeName = storeName,
                serverUrl = serverUrl("https://pattern-server.example"),
                forceFullCheck = true
            )
        } catch (ex: Exception) {
            // The empty list sends this error into the keep-cache branch below.
            emptyList<OnlinePattern>() to
                "Ошибка ручной синхронизации: ${ex.message ?: "неизвестная ошибка"}"
        }
    }
    onlineSyncMessage.value = result.second

    if (result.first.isNotEmpty()) {
        onlinePatterns.value = result.first
    } else {
        // For example, with 12 cached patterns the message ends "(12)".
        onlineSyncMessage.value = result.second +
            "\nЛекала не обнулены: оставлен текущий кэш (${onlinePatterns.value.size})."
    }

    // Затем обновляем серверный каталог.
    val freshCatalog = withContext(Dispatchers.IO) {
        try {
            ServerCatalogApi.loadCatalog()
        } catch (_: Exception) {
            // сервер может быть недоступен
            null
        }
    }
    if (freshCatalog != null && freshCatalog.byDeviceType.isNotEmpty()) {
        serverCatalog.value = freshCatalog.byDeviceType
    }
}
