/*
 * Value holder for a width, height and title, each defaulting to zero or an empty string.
 */
package com.solraria.app

data class PatternAdjustment(
    val widthMm: Float = 0f,
    val heightMm: Float = 0f,
    val title: String = ""
)
