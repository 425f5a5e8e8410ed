/*
 * Fetches the session for a token, turning any exception into null.
 */
package com.solraria.app

private suspend fun freshSession(token: String): EmployeeSession? {
    return try {
        EmployeeLoginApi.me(token)
    } catch (e: Exception) {
        null
    }
}
