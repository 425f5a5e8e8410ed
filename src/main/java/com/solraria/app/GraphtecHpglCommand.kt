/*
 * Pairs a command string with integer x and y coordinates, compared by value.
 */
package com.solraria.app

internal data class GraphtecHpglCommand(
    val command: String,
    val x: Int,
    val y: Int
)
