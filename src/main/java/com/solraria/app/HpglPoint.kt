/*
 * Holds a float x and y position with a draw flag, compared by value.
 */
package com.solraria.app

data class HpglPoint(
    val x: Float,
    val y: Float,
    val draw: Boolean
)
