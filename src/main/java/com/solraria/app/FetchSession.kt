/*
 * Fetches the session for a token on the IO dispatcher.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchSession(token: String) = withContext(Dispatchers.IO) {
    EmployeeLoginApi.me(token)
}
