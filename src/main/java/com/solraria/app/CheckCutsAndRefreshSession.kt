/*
 * Spends one cut, then reloads the employee session and copies it into UI state and local storage.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkCutsAndRefreshSession(
    token: String,
    context: Context,
    employeeSessionDelegate: MutableState<com.solraria.app.EmployeeSession?>,
    cutsLeftDelegate: MutableState<Int>
): Boolean {
    // The spend result is returned even if the refresh fails, and a null session leaves both
    // states unchanged.
    val ok = useCutBalanceOnce(token)

    val session = fetchFreshSession(token)
    if (session != null) {
        employeeSessionDelegate.value = session
        EmployeeSessionStorage.save(context, session)
        cutsLeftDelegate.value = session.cutsLeft
    }
    return ok
}
