/*
 * Keeps an in-memory list of film types from a stock-balance service and answers name and
 * cells-per-sheet lookups from it. Only refreshForStore replaces the list. It asks the employee
 * endpoint with the token as a header, and falls back to the store endpoint with the token in the
 * query. It then parses the body into de-duplicated, name-sorted entries. Readers only read the
 * volatile field.
 */
package com.solraria.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FilmTypesApi {
    /**
     * This is a getter, so serverUrl is called again on every access instead of once.
     */
    private val BASE_URL get() = serverUrl("https://stock-api.example")
    const val GENERIC_FILM_NAME = "\u041f\u043b\u0435\u043d\u043a\u0430"

    /**
     * This object only ever replaces the list whole and never changes it in place, so volatile is
     * enough for other threads to see each new list.
     */
    @Volatile
    private var cached: List<ServerFilmType> = emptyList()

    fun current(): List<ServerFilmType> = cached

    /**
     * Blank names and repeats are dropped. When nothing is left, for example before any refresh,
     * this returns a one-item list holding GENERIC_FILM_NAME, so the result is never empty.
     */
    fun currentNames(): List<String> = cached
        .map { it.name }
        .filter { it.isNotBlank() }
        .distinct()
        .ifEmpty { listOf(GENERIC_FILM_NAME) }

    /**
     * Both GENERIC_FILM_NAME and names not in the cache get A3_CELLS_PER_SHEET cells.
     */
    fun cellsPerSheetFor(name: String): Int = if (name == GENERIC_FILM_NAME) A3_CELLS_PER_SHEET
    else cached.firstOrNull { it.name == name }?.cellsPerSheet ?: A3_CELLS_PER_SHEET

    /**
     * Makes up to two blocking HTTP calls on the calling thread, each with 12-second connect and
     * read timeouts.
     */
    fun refreshForStore(token: String): List<ServerFilmType> {
        if (token.isBlank()) {
            cached = emptyList()
            return cached
        }
        // When both requests fail the cache becomes empty, and the earlier list is not kept.
        cached = requestStoreStockBalanceByEmployeeToken(token)
        return cached
    }

    // Returns the cached list without making a request.
    fun refresh(): List<ServerFilmType> = cached

    private fun requestStoreStockBalanceByEmployeeToken(token: String): List<ServerFilmType> {
        // Any 2xx body ends the search, even one that parses to no items. The store URL is tried
        // only when this call returns null.
        requestJson("$BASE_URL/employee/stock/balance", token, true)?.let { return parseMaterialsFromJson(it) }
        requestJson("$BASE_URL/store/stock/balance?token=${URLEncoder.encode(token, "UTF-8")}", token, false)?.let { return parseMaterialsFromJson(it) }
        return emptyList()
    }

    private fun requestJson(url: String, token: String, tokenAsHeader: Boolean): String? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            if (tokenAsHeader) conn.setRequestProperty("X-Employee-Token", token)
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            if (code in 200..299) body else null
        } catch (e: Exception) {
            null
        }
    }

    private fun parseMaterialsFromJson(json: String): List<ServerFilmType> {
        // Accepts a bare array or an object holding the array under items, materials or balance,
        // checked in that order. Any other shape, or a body that is not JSON, yields an empty list.
        val array = if (json.trim().startsWith("[")) {
            try { JSONArray(json) } catch (e: JSONException) { return emptyList() }
        } else {
            val obj = try { JSONObject(json) } catch (e: JSONException) { return emptyList() }
            when {
                obj.has("items") -> obj.optJSONArray("items") ?: JSONArray()
                obj.has("materials") -> obj.optJSONArray("materials") ?: JSONArray()
                obj.has("balance") -> obj.optJSONArray("balance") ?: JSONArray()
                else -> JSONArray()
            }
        }

        val result = mutableListOf<ServerFilmType>()
        val seen = mutableSetOf<String>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // The first of the four keys with a non-blank value wins, trimmed. An item with none
            // of them is skipped.
            val name = listOf(
                item.optString("material_name"),
                item.optString("name"),
                item.optString("film_type"),
                item.optString("filmType")
            )
                .firstOrNull { it.trim().isNotBlank() }
                ?.trim()
                ?: continue

            if (name.equals(GENERIC_FILM_NAME, ignoreCase = true)) continue
            val key = name.lowercase()
            // Case-insensitive de-duplication keeps the first occurrence, so "Matte" followed by
            // "matte" leaves only "Matte".
            if (!seen.add(key)) continue

            // For example, cells_per_sheet 0 and cellsPerSheet 8 gives 8. If none of the three is
            // positive, 6 is used.
            val cells = listOf(
                item.optInt("cells_per_sheet", 0),
                item.optInt("cellsPerSheet", 0),
                item.optInt("format_cells", 0)
            ).firstOrNull { it > 0 } ?: 6

            result += ServerFilmType(
                id = item.optInt("id", index + 1),
                name = name,
                format = item.optString("format", "A3"),
                cellsPerSheet = cells.coerceAtLeast(1)
            )
        }
        return result.sortedBy { it.name.lowercase() }
    }
}

fun currentFilmTypeNames(): List<String> = FilmTypesApi.currentNames()

fun currentFilmCellsPerSheet(name: String): Int = FilmTypesApi.cellsPerSheetFor(name)
