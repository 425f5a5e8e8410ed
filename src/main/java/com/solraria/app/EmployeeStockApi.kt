package com.solraria.app

import org.json.JSONObject

/**
 * Film stock moves of the employee's store on the CRM: sheets that arrive and cells that cuts use.
 * Each call is true only on a 2xx answer.
 */
object EmployeeStockApi {
    fun addSheets(token: String, filmType: String, sheetsDelta: Int, lenM: Int, reason: String): Boolean {
        val body = JSONObject()
            .put("film_type", filmType)
            .put("sheets", sheetsDelta)
            .put("len_m", lenM)
            .put("reason", reason)
        return EmployeeCrmApi.postJson(token, "/employee/stock/add-sheets", body)
    }

    fun useCells(token: String, filmType: String, cells: Int, reason: String): Boolean {
        val body = JSONObject()
            .put("film_type", filmType)
            .put("cells", cells)
            .put("reason", reason)
        return EmployeeCrmApi.postJson(token, "/employee/stock/use-cells", body)
    }
}

/**
 * Writes off the cells one cut used.
 */
fun sendFilmCut(token: String, filmType: String, cells: Int): Boolean {
    return EmployeeStockApi.useCells(token, filmType, cells, "Резка")
}
