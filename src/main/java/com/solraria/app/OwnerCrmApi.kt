/*
 * Fetches owner CRM reports over HTTP GET and maps their JSON into typed item lists. Each public
 * loader calls getJson with its own path, reads the top-level "items" array and builds one record
 * per element with org.json opt getters. getJson holds the shared request setup, header and
 * failure handling.
 */
package com.solraria.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

object OwnerCrmApi {
    /**
     * A getter, so serverUrl runs again on every access and each request uses its current result.
     */
    private val BASE_URL get() = serverUrl("https://crm-backend.example")
    /**
     * Sent as the X-Owner-Key header on every request made through getJson.
     */
    private const val OWNER_KEY = "OWNER_KEY_PLACEHOLDER"

    /**
     * Returns null when the request or parse fails, and an empty list when the response lacks an
     * "items" array, so callers can tell failure from no data.
     */
    fun loadCutHistory(): List<OwnerCutHistoryItem>? {
        val root = getJson("/owner/crm/cut-history") ?: return null
        val arr = root.optJSONArray("items") ?: return emptyList()
        // Missing fields take org.json defaults: an element {"id":5} becomes id 5, "" for every
        // text field, 0 for the other numbers and false for warrantyAssigned.
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val it = arr.getJSONObject(i)
                add(
                    OwnerCutHistoryItem(
                        id = it.optInt("id"),
                        city = it.optString("city"),
                        employeeId = it.optInt("employee_id"),
                        employeeName = it.optString("employee_name"),
                        storeName = it.optString("store_name"),
                        model = it.optString("model"),
                        patternName = it.optString("pattern_name"),
                        filmType = it.optString("film_type"),
                        cutType = it.optString("cut_type"),
                        warrantyPhone = it.optString("warranty_phone"),
                        warrantyAssigned = it.optBoolean("warranty_assigned"),
                        createdAt = it.optLong("created_at")
                    )
                )
            }
        }
    }

    /**
     * Same null versus empty contract as loadCutHistory; a missing used reads as false and used_at
     * as 0.
     */
    fun loadWarranties(): List<OwnerWarrantyItem>? {
        val root = getJson("/owner/crm/warranties") ?: return null
        val arr = root.optJSONArray("items") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val it = arr.getJSONObject(i)
                add(
                    OwnerWarrantyItem(
                        id = it.optInt("id"),
                        city = it.optString("city"),
                        employeeId = it.optInt("employee_id"),
                        employeeName = it.optString("employee_name"),
                        storeName = it.optString("store_name"),
                        phone = it.optString("phone"),
                        model = it.optString("model"),
                        patternName = it.optString("pattern_name"),
                        filmType = it.optString("film_type"),
                        used = it.optBoolean("used"),
                        usedAt = it.optLong("used_at"),
                        createdAt = it.optLong("created_at")
                    )
                )
            }
        }
    }

    /**
     * Same null versus empty contract; a missing cuts_count or last_cut_at reads as 0.
     */
    fun loadEmployeesSummary(): List<OwnerEmployeeSummaryItem>? {
        val root = getJson("/owner/crm/employees-summary") ?: return null
        val arr = root.optJSONArray("items") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val it = arr.getJSONObject(i)
                add(
                    OwnerEmployeeSummaryItem(
                        city = it.optString("city"),
                        employeeId = it.optInt("employee_id"),
                        employeeName = it.optString("employee_name"),
                        cutsCount = it.optInt("cuts_count"),
                        lastCutAt = it.optLong("last_cut_at")
                    )
                )
            }
        }
    }

    /**
     * Joins the path to BASE_URL, sends the request and parses the body as a JSON object; any
     * exception from connecting, reading or parsing becomes null.
     */
    private fun getJson(path: String): JSONObject? {
        return try {
            val conn = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 12000
                setRequestProperty("X-Owner-Key", OWNER_KEY)
            }
            val code = conn.responseCode
            // Any status outside 2xx, such as 404 or 500, yields null without reading the body.
            if (code !in 200..299) {
                conn.disconnect()
                return null
            }
            // use closes the reader even if readText throws; the body is decoded as UTF-8.
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()
            // A body that is not a JSON object, such as a top-level array, throws here and ends as
            // null in the catch.
            JSONObject(body)
        } catch (_: Exception) {
            null
        }
    }
}
