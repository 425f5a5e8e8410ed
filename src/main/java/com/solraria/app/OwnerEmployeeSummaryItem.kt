/*
 * Immutable record of one employee's city, identity, cut count and last cut time.
 */
package com.solraria.app

data class OwnerEmployeeSummaryItem(
    val city: String,
    val employeeId: Int,
    val employeeName: String,
    val cutsCount: Int,
    val lastCutAt: Long
)
