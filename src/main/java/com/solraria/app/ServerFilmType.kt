/*
 * Plain data record for a film type with its sheet cell count.
 */
package com.solraria.app

data class ServerFilmType(
    val id: Int,
    val name: String,
    val format: String,
    val cellsPerSheet: Int
)
