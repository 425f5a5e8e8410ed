/*
 * Immutable triple of city, login and password, compared field by field.
 */
package com.solraria.app

data class StoreUser(
    val city: String,
    val login: String,
    val password: String
)
