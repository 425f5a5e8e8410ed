package com.solraria.app

/**
 * A signed-in employee as the CRM reports it. cutsLeft is the store's server-side cut balance; a
 * session restored from storage has none until the CRM is asked again.
 */
data class EmployeeSession(
    val token: String,
    val role: String,
    val name: String,
    val cutsLeft: Int = 0
)
