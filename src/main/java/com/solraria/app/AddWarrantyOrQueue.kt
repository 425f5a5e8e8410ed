/*
 * Registers a warranty with the CRM, and if the call returns false, queues the same data so it can
 * be synced later.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun addWarrantyOrQueue(
    token: String,
    warranty: WarrantyItem,
    storeName: String,
    context: Context,
    employeeSession: MutableState<EmployeeSession?>,
    selectedBrand: MutableState<String>
) {
    // Requires a non-null employee session. A blank brand is sent as a fixed placeholder, and the
    // queued copy uses the same fallback.
    val synced = EmployeeCrmApi.registerWarranty(
        token,
        phone = warranty.phone,
        employeeName = employeeSession.value!!.name,
        storeName = storeName,
        brand = selectedBrand.value.ifBlank { "Не указан" },
        model = warranty.model,
        patternName = warranty.patternName
    )

    if (!synced) {
        PendingSync.enqueueWarrantyAdd(
            context = context,
            storeName = storeName,
            item = warranty,
            employeeName = employeeSession.value!!.name,
            brand = selectedBrand.value.ifBlank { "Не указан" }
        )
    }
}
