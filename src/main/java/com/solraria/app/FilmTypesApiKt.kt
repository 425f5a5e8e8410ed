package com.solraria.app

/**
 * Top-level shortcut for FilmTypesApi.currentNames, which is never empty.
 */
fun currentFilmTypeNames(): List<String> = FilmTypesApi.currentNames()

fun currentFilmCellsPerSheet(name: String): Int = FilmTypesApi.cellsPerSheetFor(name)
