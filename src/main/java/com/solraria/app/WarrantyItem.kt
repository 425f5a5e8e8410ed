/*
 * Immutable warranty record: phone, model, pattern, film type, creation time and use status.
 */
package com.solraria.app

data class WarrantyItem(
    val phone: String,
    val model: String,
    val patternName: String,
    val filmType: String = "Пленка",
    val createdAt: Long,
    val used: Boolean,
    val usedAt: Long? = null,
    val originalStoreName: String = ""
)
