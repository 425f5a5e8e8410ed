/*
 * Writes off used cells of a film type through EmployeeStockApi, on the caller's dispatcher.
 */
package com.solraria.app

private suspend fun writeOffCells(token: String, filmType: String, cells: Int) {
    EmployeeStockApi.useCells(
        token = token,
        filmType = filmType,
        cells = cells,
        reason = "Автосписание после гарантийной резки"
    )
}
