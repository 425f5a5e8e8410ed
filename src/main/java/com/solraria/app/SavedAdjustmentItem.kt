/*
 * Plain data record describing a saved item and its size in millimetres.
 */
package com.solraria.app

data class SavedAdjustmentItem(
    val storeName: String,
    val model: String,
    val patternName: String,
    val filmType: String,
    val widthMm: Float,
    val heightMm: Float,
    val title: String
)
