/*
 * Loads the server device catalog, returning null instead of throwing on any exception.
 */
package com.solraria.app

private suspend fun loadCatalogOrNull(): ServerDeviceCatalog? {
    return try {
        ServerCatalogApi.loadCatalog()
    } catch (e: Exception) {
        null
    }
}
