/*
 * Sends a film cut for the given type and cell count, run off the main thread.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitFilmCut(token: String, filmType: String, cells: Int) {
    withContext(Dispatchers.IO) {
        sendFilmCut(token, filmType, cells)
    }
}
