/*
 * Sends pending offline entries first, then refetches the store's film types using the same token.
 */
package com.solraria.app

import android.content.Context

internal suspend fun refreshFilmTypes(
    context: Context,
    token: String,
    storeName: String
): List<ServerFilmType> {
    // If this throws, the film types are not fetched.
    PendingSync.flush(context, token, storeName)
    return FilmTypesApi.refreshForStore(token)
}
