/*
 * Records one employee action at a store with its creation time.
 */
package com.solraria.app

data class AuditLogItem(
    val storeName: String,
    val employeeName: String,
    val action: String,
    val createdAt: Long
)
