/*
 * Adds received film sheets to stock through EmployeeStockApi, running the call on the IO
 * dispatcher.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addSheetsFromAndroid(token: String, filmType: String, sheets: Int) {
    withContext(Dispatchers.IO) {
        // Length is fixed at 6 for every call.
        EmployeeStockApi.addSheets(
            token = token,
            filmType = filmType,
            sheetsDelta = sheets,
            lenM = 6,
            reason = "Приход материала из Android"
        )
    }
}
