/*
 * Per-store caps on admin and employee counts, held as plain Ints.
 */
package com.solraria.app

data class StoreRoleLimit(
    val storeName: String,
    val adminLimit: Int,
    val employeeLimit: Int
)
