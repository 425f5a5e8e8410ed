package com.solraria.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Spends one cut, then refetches the session and writes it to Compose state and storage, taking
 * cutsLeft from it.
 */
suspend fun useCutAndRefreshSession(
    context: Context,
    token: String,
    employeeSession: MutableState<EmployeeSession?>,
    cutsLeft: MutableState<Int>
): Boolean {
    val ok = withContext(Dispatchers.IO) {
        EmployeeCrmApi.useCutBalance(token, 1, "normal_cut")
    }
    // The refresh runs even when spending the cut failed.
    val fresh = withContext(Dispatchers.IO) { EmployeeLoginApi.me(token) }
    // A null fetch keeps the old session and count.
    if (fresh != null) {
        employeeSession.value = fresh
        EmployeeSessionStorage.save(context, fresh)
        cutsLeft.value = fresh.cutsLeft
    }
    return ok
}
