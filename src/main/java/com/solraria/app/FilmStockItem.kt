package com.solraria.app

/**
 * Film stock of one store and film type: A3 sheets that arrived and cells that cuts used.
 */
data class FilmStockItem(
    val storeName: String,
    val filmType: String,
    val sheetsAdded: Int,
    val usedCells: Int
)
