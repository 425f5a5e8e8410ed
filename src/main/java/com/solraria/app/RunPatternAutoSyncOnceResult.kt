/*
 * Runs one non-forced pattern download for a store and returns the patterns with a status message.
 */
package com.solraria.app

import android.content.Context

suspend fun runPatternAutoSyncOnceResult(context: Context, storeName: String): Pair<List<OnlinePattern>, String> {
    return try {
        downloadOnlinePatternsFromCustomskinsServer(
            context = context,
            storeName = storeName,
            serverUrl = CUSTOMSKINS_SERVER_URL,
            forceFullCheck = false
        )
    } catch (error: Exception) {
        // On any Exception, returns the cached patterns instead, with a message carrying the error
        // text.
        loadOnlinePatterns(context) to "Автосинхронизация не выполнена: ${error.message}. Используется локальный кэш."
    }
}
