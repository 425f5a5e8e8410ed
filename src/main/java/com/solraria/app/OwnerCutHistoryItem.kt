/*
 * Immutable record of one cut-history row as built by OwnerCrmApi.loadCutHistory, with createdAt
 * kept as the raw JSON long.
 */
package com.solraria.app

data class OwnerCutHistoryItem(
    val id: Int,
    val city: String,
    val employeeId: Int,
    val employeeName: String,
    val storeName: String,
    val model: String,
    val patternName: String,
    val filmType: String,
    val cutType: String,
    val warrantyPhone: String,
    val warrantyAssigned: Boolean,
    val createdAt: Long
)
