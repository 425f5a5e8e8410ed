package com.solraria.app

/**
 * File-private, so only code in this same source file can use it.
 */
private data class ApiTextResponse(
    val code: Int,
    val text: String,
    val url: String
)
