/*
 * Deducts exactly one cut under a fixed reason tag on the IO dispatcher.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun useCutBalanceOnce(token: String) = withContext(Dispatchers.IO) {
    EmployeeCrmApi.useCutBalance(
        token = token,
        cuts = 1,
        reason = "free_form_cut"
    )
}
