/*
 * Holds an outcome as a success flag plus a message string.
 */
package com.solraria.app

data class CutResult(
    val success: Boolean,
    val message: String
)
