package com.solraria.app

/**
 * A point of a free-form pattern outline, in millimetres.
 */
data class CustomPatternPoint(
    val x: Double,
    val y: Double
)
