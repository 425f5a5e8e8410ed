package com.solraria.app

/**
 * Nothing ties ok to the nullable fields, so callers must null-check each.
 */
data class CreateCutsPaymentResult(
    val ok: Boolean,
    val paymentUrl: String?,
    val paymentId: String?,
    val error: String?
)
