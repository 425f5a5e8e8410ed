/*
 * Outcome of a warranty lookup: status flags, matched warranty ids and record details.
 */
package com.solraria.app

/**
 * Every field except ok and available defaults to zero, false or empty.
 */
data class WarrantyLookupResult(
    val ok: Boolean,
    val available: Boolean,
    val used: Boolean = false,
    val warrantyId: Int = 0,
    val warrantyIds: List<Int> = emptyList(),
    val phone: String = "",
    val brand: String = "",
    val model: String = "",
    val patternName: String = "",
    val originalStoreName: String = "",
    val createdAtSeconds: Long = 0L,
    val expiresAtSeconds: Long = 0L,
    val usedAtSeconds: Long = 0L,
    val message: String = ""
)
