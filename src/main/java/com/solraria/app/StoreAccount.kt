/*
 * Immutable pair of a name and a remaining cut count, compared by value.
 */
package com.solraria.app

data class StoreAccount(
    val name: String,
    val cutsLeft: Int
)
