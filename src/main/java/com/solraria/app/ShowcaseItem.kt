/*
 * Immutable record with no defaults: five strings plus startedAt and estimatedReadyAt as Longs.
 */
package com.solraria.app

data class ShowcaseItem(
    val model: String,
    val patternName: String,
    val filmType: String,
    val employeeName: String,
    val startedAt: Long,
    val estimatedReadyAt: Long,
    val status: String
)
