/*
 * Records one pattern cut at a store; employee, film type and warranty fields have defaults.
 */
package com.solraria.app

data class CutHistoryItem(
    val storeName: String,
    val employeeName: String = "",
    val model: String,
    val patternName: String,
    val filmType: String = "Пленка",
    val createdAt: Long,
    val cutType: String,
    val warrantyPhone: String = "",
    val warrantyAssigned: Boolean = false
)
