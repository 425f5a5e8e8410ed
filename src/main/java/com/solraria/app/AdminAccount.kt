/*
 * Holds one administrator's login and password as a value object.
 */
package com.solraria.app

data class AdminAccount(
    val login: String,
    val password: String
)
