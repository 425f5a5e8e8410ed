/*
 * Per-store record of three Long time points and a blocked flag.
 */
package com.solraria.app

data class StoreLicenseItem(
    val storeName: String,
    val trialStartedAt: Long,
    val trialEndsAt: Long,
    val activatedUntil: Long,
    val blocked: Boolean
)
