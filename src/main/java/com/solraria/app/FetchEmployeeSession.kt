/*
 * Fetches the employee session for a token; exceptions propagate to the caller.
 */
package com.solraria.app

private suspend fun fetchEmployeeSession(token: String): EmployeeSession? {
    return EmployeeLoginApi.me(token)
}
