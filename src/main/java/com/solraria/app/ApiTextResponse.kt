package com.solraria.app

/**
 * Status code, body text and address of one CRM request.
 */
internal data class ApiTextResponse(
    val code: Int,
    val text: String,
    val url: String
)
