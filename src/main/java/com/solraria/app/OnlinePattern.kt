/*
 * Immutable record of one pattern: brand, model, name, local file path, plus optional preview path
 * and remote metadata.
 */
package com.solraria.app

data class OnlinePattern(
    val brand: String,
    val model: String,
    val patternName: String,
    val localFilePath: String,
    val comment: String = "",
    val previewLocalPath: String? = null,
    val remoteSize: Long? = null,
    val remoteHash: String? = null,
    val remoteUpdatedAt: String? = null
)
