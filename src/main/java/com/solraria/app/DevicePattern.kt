/*
 * Links a PatternItem to the brand and model strings it belongs to.
 */
package com.solraria.app

data class DevicePattern(
    val brand: String,
    val model: String,
    val pattern: PatternItem
)
