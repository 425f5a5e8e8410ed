/*
 * Checks the token, then loads the employee session, both off the main thread, and on success
 * updates the session state, its saved copy and the cuts counter.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshEmployeeSession(
    context: Context,
    token: String,
    employeeSession: MutableState<EmployeeSession?>,
    cutsLeft: MutableState<Int>
) {
    withContext(Dispatchers.IO) {
        validateEmployeeToken(token)
    }

    val fresh = withContext(Dispatchers.IO) { loadEmployeeSession(token) }

    // On a null result, all three keep their old values.
    if (fresh != null) {
        employeeSession.value = fresh
        EmployeeSessionStorage.save(context, fresh)
        cutsLeft.value = fresh.cutsLeft
    }
}
