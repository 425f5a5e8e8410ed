/*
 * Signs an employee in off the main thread and publishes the result into Compose state: a failed
 * login sets an error message, while a successful one saves and publishes the session, clears the
 * password field, then sends queued offline entries under the new token.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun employeeLogin(
    context: Context,
    loginValue: String,
    passwordValue: String,
    employeeLoginLoading: MutableState<Boolean>,
    employeeLoginError: MutableState<String>,
    employeeSession: MutableState<EmployeeSession?>,
    employeePassword: MutableState<String>,
    storeName: String
) {
    val session = withContext(Dispatchers.IO) {
        EmployeeLoginApi.login(loginValue, passwordValue)
    }
    // Cleared before branching so both outcomes end the loading state.
    employeeLoginLoading.value = false
    if (session == null) {
        employeeLoginError.value = "Неверный логин или пароль"
    } else {
        EmployeeSessionStorage.save(context, session)
        employeeSession.value = session
        employeePassword.value = ""
        withContext(Dispatchers.IO) {
            // Queued entries are flushed with the new token under the signed-in store's name.
            PendingSync.flush(context, session.token, storeName)
        }
    }
}
