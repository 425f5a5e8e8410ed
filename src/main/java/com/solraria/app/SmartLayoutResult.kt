/*
 * Pairs an HPGL string with its used length in millimetres, row and column counts, and a rotation
 * flag.
 */
package com.solraria.app

data class SmartLayoutResult(
    val hpgl: String,
    val usedLengthMm: Float,
    val rows: Int,
    val columns: Int,
    val rotated: Boolean
)
