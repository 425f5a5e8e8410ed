/*
 * Wrapper that runs useWarrantyEntry on the IO dispatcher, keeping its network call and queue
 * write off the main thread.
 */
package com.solraria.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun useWarrantyEntryInBackground(
    token: String,
    entry: Map.Entry<String, List<WarrantyItem>>,
    context: Context
) = withContext(Dispatchers.IO) {
    useWarrantyEntry(token, entry, context)
}
