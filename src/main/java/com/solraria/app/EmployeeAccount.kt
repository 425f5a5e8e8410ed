/*
 * Holds a store employee's login, password, name and role; blocked defaults to false.
 */
package com.solraria.app

data class EmployeeAccount(
    val storeName: String,
    val login: String,
    val password: String,
    val employeeName: String,
    val role: UserRole,
    val blocked: Boolean = false
)
