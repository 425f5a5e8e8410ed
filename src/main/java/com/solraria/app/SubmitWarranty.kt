/*
 * Sends a warranty to the CRM off the main thread and, if the call returns false, queues it for a
 * later sync.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitWarranty(
    token: String,
    warranty: WarrantyItem,
    storeName: String,
    context: Context,
    employeeSession: MutableState<EmployeeSession?>,
    selectedBrand: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        // A null session makes !! throw here, and a blank brand is sent as "Не указан".
        val ok = EmployeeCrmApi.registerWarranty(
            token,
            warranty.phone,
            employeeSession.value!!.name,
            storeName,
            selectedBrand.value.ifBlank { "Не указан" },
            warranty.model,
            warranty.patternName
        )

        // The queued entry reuses the same name, store and brand fallback.
        if (!ok) {
            PendingSync.enqueueWarrantyAdd(
                context,
                storeName,
                warranty,
                employeeSession.value!!.name,
                selectedBrand.value.ifBlank { "Не указан" }
            )
        }
    }
}
