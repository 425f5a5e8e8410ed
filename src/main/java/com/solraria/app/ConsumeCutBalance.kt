/*
 * Spends one cut from the balance, tagged normal_cut, on the IO dispatcher.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun consumeCutBalance(token: String) = withContext(Dispatchers.IO) {
    EmployeeCrmApi.useCutBalance(token, 1, "normal_cut")
}
