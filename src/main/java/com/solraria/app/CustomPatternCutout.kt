/*
 * Describes one pattern cutout: type, millimetre centre, size, radius and enabled flag.
 */
package com.solraria.app

data class CustomPatternCutout(
    val type: String,
    val centerXmm: Double,
    val centerYmm: Double,
    val widthMm: Double,
    val heightMm: Double,
    val radiusMm: Double,
    val enabled: Boolean
)
