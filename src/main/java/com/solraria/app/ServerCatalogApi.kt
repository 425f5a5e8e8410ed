/*
 * Downloads the device catalog as JSON with an HTTP GET and builds a nested map of device type to
 * brand to model list. A non-2xx status, a missing "catalog" object or any exception yields an
 * empty catalog instead of an error, so callers see failure and emptiness the same way. The
 * request runs synchronously on the calling thread with 12-second connect and read timeouts.
 */
package com.solraria.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ServerCatalogApi {
    private val BASE_URL get() = serverUrl("https://skin-catalog.example")

    fun loadCatalog(): ServerDeviceCatalog {
        return try {
            val url = URL("$BASE_URL/owner/catalog/public")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 12000
            }

            // Reading responseCode is what sends the request.
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return ServerDeviceCatalog(emptyMap())
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            val root = JSONObject(text)
            val catalog = root.optJSONObject("catalog") ?: return ServerDeviceCatalog(emptyMap())

            // Linked maps keep types and brands in the order the JSON object lists them.
            val byType = linkedMapOf<String, Map<String, List<String>>>()

            catalog.keys().forEach { type ->
                val brandsObj = catalog.optJSONObject(type) ?: return@forEach
                val brandMap = linkedMapOf<String, List<String>>()

                brandsObj.keys().forEach { brand ->
                    val arr = brandsObj.optJSONArray(brand) ?: return@forEach
                    // Models are trimmed, and blanks are dropped, de-duplicated and sorted; for
                    // example [" B ", "A", "", "A"] becomes ["A", "B"].
                    brandMap[brand] = (0 until arr.length())
                        .mapNotNull { idx -> arr.optString(idx).trim().takeIf { it.isNotBlank() } }
                        .distinct()
                        .sorted()
                }

                byType[type] = brandMap.toMap()
            }

            ServerDeviceCatalog(byType.toMap())
        } catch (_: Exception) {
            ServerDeviceCatalog(emptyMap())
        }
    }

    fun loadPhoneCatalog(): Map<String, List<String>> {
        // Uses a fixed type key on the full catalog, so a missing type gives an empty map.
        return loadCatalog().byDeviceType["Телефон"] ?: emptyMap()
    }
}
