/*
 * Wraps an employee HTTP API. Each public method builds a JSON body from its arguments and POSTs
 * it. postJson returns only whether the status was 2xx. postJsonTextResponse returns the status
 * code, body text and URL. checkWarranty tries several endpoints and passes the first JSON object
 * reply to parseWarrantyJson, which accepts several response shapes and field names.
 * registerWarranty and useWarranty retry on a second endpoint when the first call fails. Nothing
 * is kept between calls, and the token goes out in two headers on every request.
 */
package com.solraria.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object EmployeeCrmApi {
    /**
     * This is a getter, so serverUrl is evaluated on every access rather than once when the object
     * is created.
     */
    private val BASE_URL get() = serverUrl("https://crm.example")

    /**
     * created_at is converted from milliseconds to seconds by integer division, so 12345678
     * becomes 12345. Returns false on any exception or non-2xx status.
     */
    fun addCutHistory(token: String, item: CutHistoryItem): Boolean {
        val body = JSONObject()
            .put("store_name", item.storeName)
            .put("employee_name", item.employeeName)
            .put("model", item.model)
            .put("pattern_name", item.patternName)
            .put("film_type", item.filmType)
            .put("cut_type", item.cutType)
            .put("warranty_phone", item.warrantyPhone)
            .put("warranty_assigned", item.warrantyAssigned)
            .put("created_at", item.createdAt / 1000)

        return postJson(token, "/employee/cut-history/add", body)
    }


    /**
     * store_name and original_store_name both receive the same storeName argument.
     */
    fun addWarranty(token: String, storeName: String, item: WarrantyItem): Boolean {
        val body = JSONObject()
            .put("store_name", storeName)
            .put("original_store_name", storeName)
            .put("phone", item.phone)
            .put("model", item.model)
            .put("pattern_name", item.patternName)
            .put("film_type", item.filmType)
            .put("created_at", item.createdAt / 1000)

        return postJson(token, "/employee/warranty/add", body)
    }


    /**
     * warrantyId keeps its default of 0, so no id fields are added to the request.
     */
    fun useWarrantyByPhone(token: String, phone: String): Boolean {
        return useWarranty(token, phone)
    }

    fun checkWarranty(token: String, phone: String): WarrantyLookupResult {
        val cleanPhone = phone.trim()
        val body = JSONObject()
            .put("phone", cleanPhone)
            .put("scope", "system")
            .put("global", true)
            .put("all_stores", true)

        // Endpoints are tried in order until one answers with parseable JSON.
        val paths = listOf(
            "/employee/warranty/check",
            "/employee/warranty/find",
            "/employee/warranty/get",
            "/warranty/check"
        )

        // Holds the reason the latest endpoint failed. If every path fails, the final message
        // reports only the last one.
        var lastDebug = "Сервер не ответил JSON"

        for (path in paths) {
            val response = postJsonTextResponse(token, path, body)
            val text = response.text.trim()

            if (text.isBlank()) {
                lastDebug = "${response.url}: пустой ответ HTTP ${response.code}"
                continue
            }

            // A JSON array reply or an HTML page is skipped here. For the debug text, whitespace
            // runs are collapsed to single spaces and only the first 160 characters are kept.
            if (!text.startsWith("{")) {
                lastDebug = "${response.url}: сервер вернул не JSON, а HTML/текст. HTTP ${response.code}. Ответ: " + text
                    .replace(Regex("\\s+"), " ")
                    .take(160)
                continue
            }

            // The first reply that parses ends the loop, even if it reports no warranty. Later
            // paths are tried only after a blank reply, a non-object reply or a parse error.
            return try {
                val json = JSONObject(text)
                parseWarrantyJson(json, cleanPhone)
            } catch (e: Exception) {
                lastDebug = "${response.url}: ошибка JSON: ${e.message ?: "неизвестно"}"
                continue
            }
        }

        // Reached only when no path produced a parseable object, so ok is false.
        return WarrantyLookupResult(
            ok = false,
            available = false,
            phone = cleanPhone,
            message = "Ошибка проверки гарантии: $lastDebug"
        )
    }

    fun registerWarranty(
        token: String,
        phone: String,
        employeeName: String,
        storeName: String = "",
        brand: String,
        model: String,
        patternName: String
    ): Boolean {
        val cleanPhone = phone.trim()
        val cleanBrand = brand.trim().ifBlank { "Не указан" }
        val cleanModel = model.trim()
        val cleanPattern = patternName.trim()
        // Phone and model must be non-blank after trimming, otherwise no request is sent. A blank
        // brand was already replaced with a placeholder.
        if (cleanPhone.isBlank() || cleanModel.isBlank()) return false

        val body = JSONObject()
            .put("phone", cleanPhone)
            .put("employee_name", employeeName.trim())
            .put("store_name", storeName.trim())
            .put("original_store_name", storeName.trim())
            .put("scope", "system")
            .put("global", true)
            .put("all_stores", true)
            .put("brand", cleanBrand)
            .put("model", cleanModel)
            .put("pattern_name", cleanPattern)

        // Because || short-circuits, the second endpoint receives the same body only when the
        // first returns a non-2xx status or throws.
        return postJson(token, "/warranty/register", body) || postJson(token, "/employee/warranty/add", body)
    }

    fun useWarranty(token: String, phone: String, warrantyId: Int = 0): Boolean {
        val body = JSONObject()
            .put("phone", phone.trim())
            .put("scope", "system")
            .put("global", true)
            .put("all_stores", true)
        // A positive id is sent both as a one-element array and as a single field. Zero or a
        // negative value omits both.
        if (warrantyId > 0) {
            body.put("warranty_ids", JSONArray().put(warrantyId))
            body.put("warranty_id", warrantyId)
        }

        // The fallback path is called only when the first call does not succeed.
        return postJson(token, "/employee/warranty/use", body) || postJson(token, "/warranty/use", body)
    }

    fun useCutBalance(token: String, cuts: Int = 1, reason: String = "normal_cut"): Boolean {
        // Zero or negative counts become 1. The count goes under two keys, and reason is also sent
        // as cut_type.
        val count = cuts.coerceAtLeast(1)
        val body = JSONObject()
            .put("cuts", count)
            .put("count", count)
            .put("reason", reason)
            .put("cut_type", reason)

        return postJson(token, "/employee/cuts/use", body)
    }

    private fun parseWarrantyJson(json: JSONObject, fallbackPhone: String): WarrantyLookupResult {
        // The nested object is picked in the order warranty, item, data. If the chosen key holds a
        // non-object, optJSONObject yields null and the top-level json is used instead.
        val firstObject = when {
            json.has("warranty") && !json.isNull("warranty") -> json.optJSONObject("warranty") ?: json
            json.has("item") && !json.isNull("item") -> json.optJSONObject("item") ?: json
            json.has("data") && !json.isNull("data") -> json.optJSONObject("data") ?: json
            else -> json
        }

        // Either flag marks the warranty as used. The top-level value is used only when the nested
        // object lacks the key.
        val used = firstObject.optBoolean("used", json.optBoolean("used", false)) ||
            firstObject.optBoolean("is_used", json.optBoolean("is_used", false))

        // An explicit top-level available value wins. Otherwise found decides, with ok used when
        // found is absent, and a used warranty is never available. For example,
        // {"found":true,"used":true} gives false.
        val available = json.optBoolean(
            "available",
            json.optBoolean("found", json.optBoolean("ok", false)) && !used
        )

        val ids = mutableListOf<Int>()
        // The elvis branch runs only when the top-level array is missing, because let returns Unit
        // here, which is non-null. Entries that are zero, negative or not integers are dropped.
        json.optJSONArray("warranty_ids")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optInt(i, 0).takeIf { it > 0 }?.let { ids.add(it) }
            }
        } ?: firstObject.optJSONArray("warranty_ids")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optInt(i, 0).takeIf { it > 0 }?.let { ids.add(it) }
            }
        }

        // Priority is nested warranty_id, then top-level warranty_id, then nested id, then the
        // first collected id, otherwise 0.
        val id = when {
            firstObject.optInt("warranty_id", 0) > 0 -> firstObject.optInt("warranty_id", 0)
            json.optInt("warranty_id", 0) > 0 -> json.optInt("warranty_id", 0)
            firstObject.optInt("id", 0) > 0 -> firstObject.optInt("id", 0)
            ids.isNotEmpty() -> ids.first()
            else -> 0
        }

        // ok defaults to true when the key is absent, so a parsed reply without ok counts as a
        // successful lookup.
        return WarrantyLookupResult(
            ok = json.optBoolean("ok", true),
            available = available,
            used = used,
            warrantyId = id,
            warrantyIds = ids,
            phone = firstObject.optString("phone", json.optString("phone", fallbackPhone)),
            brand = firstObject.optString("brand", json.optString("brand", "")),
            model = firstObject.optString("model", json.optString("model", "")),
            patternName = firstObject.optString("pattern_name", json.optString("pattern_name", "")),
            originalStoreName = firstNonBlank(
                firstObject.optString("original_store_name", ""),
                firstObject.optString("first_store_name", ""),
                firstObject.optString("installed_store_name", ""),
                firstObject.optString("install_store_name", ""),
                firstObject.optString("store_name", ""),
                json.optString("original_store_name", ""),
                json.optString("first_store_name", ""),
                json.optString("installed_store_name", ""),
                json.optString("install_store_name", ""),
                json.optString("store_name", "")
            ),
            createdAtSeconds = firstObject.optLong("created_at", json.optLong("created_at", 0L)),
            expiresAtSeconds = firstObject.optLong("expires_at", json.optLong("expires_at", 0L)),
            usedAtSeconds = firstObject.optLong("used_at", json.optLong("used_at", 0L)),
            message = json.optString("message", "")
        )
    }

    /**
     * Returns the first non-blank value untrimmed, or an empty string when every value is blank.
     */
    private fun firstNonBlank(vararg values: String): String {
        for (value in values) {
            if (value.isNotBlank()) return value
        }
        return ""
    }

    internal fun postJsonTextResponse(token: String, path: String, body: JSONObject): ApiTextResponse {
        val urlText = BASE_URL + path
        val url = URL(urlText)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Employee-Token", token)
            setRequestProperty("Authorization", "Bearer $token")
        }

        // Unlike postJson, write and read errors are not reduced to false. They come back as code
        // -1 with the exception message as the text.
        return try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val code = connection.responseCode
            // For non-2xx codes the error stream is read. It can be null, and orEmpty then turns
            // that into an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } }.orEmpty()
            ApiTextResponse(code, text, urlText)
        } catch (e: Exception) {
            ApiTextResponse(-1, e.message ?: "", urlText)
        } finally {
            // Runs after the body has been fully read, and also after a caught exception.
            connection.disconnect()
        }
    }

    /**
     * Any exception, including one from building the URL, yields false. The response body is never
     * read.
     */
    internal fun postJson(token: String, path: String, body: JSONObject): Boolean {
        return try {
            val url = URL(BASE_URL + path)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-Employee-Token", token)
                setRequestProperty("Authorization", "Bearer $token")
            }

            try {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }

                // Only the status code decides the result, so a 2xx reply whose body reports
                // failure still counts as success.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            false
        }
    }
}
