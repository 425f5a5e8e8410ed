package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun useCellsAfterCut(
    token: String,
    filmType: String,
    cells: Int
) {
    withContext(Dispatchers.IO) {
        // The result is not checked, so a failed write-off is neither retried nor queued.
        EmployeeStockApi.useCells(token, filmType, cells, "Автосписание после резки")
    }
}
