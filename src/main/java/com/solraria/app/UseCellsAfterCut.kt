/*
 * Writes off the given number of stock cells for a film type after a cut, off the main thread.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun useCellsAfterCut(token: String, filmType: String, cells: Int) {
    withContext(Dispatchers.IO) {
        EmployeeStockApi.useCells(token, filmType, cells, "Автосписание после резки")
    }
}
