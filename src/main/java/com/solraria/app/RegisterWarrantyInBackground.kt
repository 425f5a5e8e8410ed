/*
 * Registers a warranty with the CRM on the IO dispatcher and, if the call reports failure, queues
 * the same warranty for a later sync.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun registerWarrantyInBackground(
    token: String,
    warranty: WarrantyItem,
    storeName: String,
    context: Context,
    employeeSession: MutableState<EmployeeSession?>,
    selectedBrand: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        val ok = EmployeeCrmApi.registerWarranty(
            token = token,
            phone = warranty.phone,
            employeeName = employeeSession.value!!.name,
            storeName = storeName,
            brand = selectedBrand.value.ifBlank { "Не указан" },
            model = warranty.model,
            patternName = warranty.patternName
        )
        // Queue the registration for a later sync when the server call fails
        if (!ok) PendingSync.enqueueWarrantyAdd(
            context,
            storeName,
            warranty,
            employeeSession.value!!.name,
            selectedBrand.value.ifBlank { "Не указан" }
        )
    }
}
