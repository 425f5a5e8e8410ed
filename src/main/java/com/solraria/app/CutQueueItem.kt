/*
 * Describes one queued cut job; generated equality compares cutBytes by array reference, not
 * contents.
 */
package com.solraria.app

data class CutQueueItem(
    val id: Long,
    val storeName: String,
    val employeeName: String,
    val model: String,
    val patternName: String,
    val filmType: String,
    val cutBytes: ByteArray,
    val cellsToUse: Int,
    val note: String
)
