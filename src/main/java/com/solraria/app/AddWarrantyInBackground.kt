/*
 * Runs the register-or-queue warranty step on the IO dispatcher, so the network call and any queue
 * write stay off the main thread; it adds no logic of its own.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addWarrantyInBackground(
    token: String,
    warranty: WarrantyItem,
    storeName: String,
    context: Context,
    employeeSession: MutableState<EmployeeSession?>,
    selectedBrand: MutableState<String>
) = withContext(Dispatchers.IO) {
    addWarrantyOrQueue(
        token = token,
        warranty = warranty,
        storeName = storeName,
        context = context,
        employeeSession = employeeSession,
        selectedBrand = selectedBrand
    )
}
