/*
 * Records, per store, a used count and a locked flag.
 */
package com.solraria.app

data class OfflineReserveItem(
    val storeName: String,
    val used: Int,
    val locked: Boolean
)
