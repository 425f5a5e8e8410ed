/*
 * Marks warranties as used in the CRM by the entry's phone key only, and queues that phone if the
 * call returns false.
 */
package com.solraria.app

import android.content.Context

suspend fun useWarrantyEntry(
    token: String,
    entry: Map.Entry<String, List<WarrantyItem>>,
    context: Context
) {
    val synced = EmployeeCrmApi.useWarrantyByPhone(token, entry.key)

    if (!synced) {
        PendingSync.enqueueWarrantyUse(
            context = context,
            phone = entry.key
        )
    }
}
