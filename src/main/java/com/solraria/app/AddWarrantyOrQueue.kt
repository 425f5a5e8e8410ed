package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun addWarrantyOrQueue(
    token: String,
    warranty: WarrantyItem,
    storeName: String,
    context: Context,
    employeeSessionDelegate: MutableState<com.solraria.app.EmployeeSession?>,
    selectedBrandDelegate: MutableState<String>
) {
    // Requires a signed-in employee: the !! throws if the session is null. A blank brand is sent
    // as a fixed placeholder.
    val synced = EmployeeCrmApi.registerWarranty(
        token,
        phone = warranty.phone,
        employeeName = employeeSessionDelegate.value!!.name,
        storeName = storeName,
        brand = selectedBrandDelegate.value.ifBlank { "Не указан" },
        model = warranty.model,
        patternName = warranty.patternName
    )

    // When not synced, the same values are queued in PendingSync.
    if (!synced) {
        PendingSync.enqueueWarrantyAdd(
            context = context,
            storeName = storeName,
            item = warranty,
            employeeName = employeeSessionDelegate.value!!.name,
            brand = selectedBrandDelegate.value.ifBlank { "Не указан" }
        )
    }
}
