/*
 * Immutable record linking a warranty id to an employee, store, phone, model, pattern and film
 * type, with its used flag and timestamps.
 */
package com.solraria.app

data class OwnerWarrantyItem(
    val id: Int,
    val city: String,
    val employeeId: Int,
    val employeeName: String,
    val storeName: String,
    val phone: String,
    val model: String,
    val patternName: String,
    val filmType: String,
    val used: Boolean,
    val usedAt: Long,
    val createdAt: Long
)
