/*
 * Cuts a warranty replacement on the USB plotter from the pattern's PLT bytes, prepared the same
 * way as for a normal cut, and marks a warranty used on the CRM.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState

fun cutWarrantyPattern(
    context: Context,
    pattern: PatternItem,
    horizontalCutEnabled: MutableState<Boolean>,
    doubleCutEnabled: MutableState<Boolean>
): CutResult {
    // When the bytes are missing, the call ends with a failed result before the plotter is
    // contacted.
    val bytes = loadPatternBytesForCut(context, pattern)
        ?: return CutResult(false, "PLT-файл для этого лекала не найден")
    return sendPltToUsbPlotter(
        context.applicationContext,
        prepareWarrantyBytes(bytes),
        horizontalCutEnabled.value,
        doubleCutEnabled.value
    )
}

fun markWarrantyUsed(token: String, phone: String, warranty: WarrantyLookupResult): Boolean {
    // Returns the server's answer unchanged and changes nothing locally.
    return EmployeeCrmApi.useWarranty(token, phone, warranty.warrantyId)
}

/**
 * The same clean-up the normal pattern cut gives its bytes before they go to the plotter.
 */
private fun prepareWarrantyBytes(bytes: ByteArray): ByteArray = preparePltForPlotter(bytes)
