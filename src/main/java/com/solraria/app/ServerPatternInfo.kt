/*
 * Immutable record keyed by filename: comment and previewUrl default to empty, the other fields to
 * null.
 */
package com.solraria.app

data class ServerPatternInfo(
    val filename: String,
    val comment: String = "",
    val previewUrl: String = "",
    val fileSize: Long? = null,
    val sha256: String? = null,
    val updatedAt: String? = null
)
