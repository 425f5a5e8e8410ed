package com.solraria.app

/**
 * Nothing ties success to the nullable fields, so callers must null-check each.
 */
data class CreateCutsPaymentResult(
    val success: Boolean,
    val paymentUrl: String?,
    val paymentId: String?,
    val message: String?
)
