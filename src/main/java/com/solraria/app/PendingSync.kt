/*
 * Keeps CRM events that could not be sent yet as JSON objects in one SharedPreferences string, one
 * URI-encoded object per line, and replays them through EmployeeCrmApi. Each enqueue method builds
 * a payload tagged with "type" and appends it through addEvent. flush reads the whole list, calls
 * the API matching each type, counts successes and rewrites the store. addEvent and the final
 * write in flush lock the same monitor, so events appended while sending are kept after the failed
 * ones.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Offline-очередь синхронизации с CRM.
 * События сохраняются локально и отправляются позже через flush.
 */
object PendingSync {
    private const val PREFS = "kastomskins_pending_sync"
    private const val KEY_EVENTS = "events"

    /**
     * Stores every field of the record so that flush can rebuild an equivalent CutHistoryItem.
     */
    fun enqueueCut(context: Context, item: CutHistoryItem) {
        val payload = JSONObject()
            .put("type", "cut")
            .put("store_name", item.storeName)
            .put("model", item.model)
            .put("pattern_name", item.patternName)
            .put("film_type", item.filmType)
            .put("cut_type", item.cutType)
            .put("warranty_phone", item.warrantyPhone)
            .put("warranty_assigned", item.warrantyAssigned)
            .put("created_at", item.createdAt)
        addEvent(context = context, event = payload)
    }

    /**
     * A blank brand is stored as "Не указан". A blank storeName is replaced with the caller's
     * store during flush.
     */
    fun enqueueWarrantyAdd(context: Context, storeName: String, item: WarrantyItem, employeeName: String = "", brand: String = "Не указан") {
        val payload = JSONObject()
            .put("type", "warranty_add")
            .put("store_name", storeName)
            .put("employee_name", employeeName)
            .put("brand", brand.ifBlank { "Не указан" })
            .put("phone", item.phone)
            .put("model", item.model)
            .put("pattern_name", item.patternName)
            .put("film_type", item.filmType)
            .put("created_at", item.createdAt)
        addEvent(context = context, event = payload)
    }

    /**
     * Only the phone is kept, with no timestamp, so repeated calls queue separate identical
     * events.
     */
    fun enqueueWarrantyUse(context: Context, phone: String) {
        val payload = JSONObject()
            .put("type", "warranty_use")
            .put("phone", phone)
        addEvent(context = context, event = payload)
    }

    /**
     * Parses the stored string on every call; lines that fail to parse are not counted.
     */
    fun pendingCount(context: Context): Int = readEvents(context).size

    /**
     * Returns how many events the API accepted. An empty queue returns 0 without touching storage,
     * and an unknown type counts as sent, so it is removed.
     */
    fun flush(context: Context, token: String, storeName: String): Int {
        val events = readEvents(context)
        if (events.isEmpty()) return 0
        var sent = 0
        val failed = mutableListOf<JSONObject>()

        // Each event is tried once per flush, in stored order; a failure does not stop the later
        // ones.
        events.forEach { obj ->
            val ok = when (obj.optString("type")) {
                "cut" -> EmployeeCrmApi.addCutHistory(
                    token = token,
                    item = CutHistoryItem(
                        storeName = obj.optString("store_name"),
                        model = obj.optString("model"),
                        patternName = obj.optString("pattern_name"),
                        filmType = obj.optString("film_type"),
                        createdAt = obj.optLong("created_at"),
                        cutType = obj.optString("cut_type"),
                        warrantyPhone = obj.optString("warranty_phone"),
                        warrantyAssigned = obj.optBoolean("warranty_assigned")
                    )
                )
                "warranty_add" -> EmployeeCrmApi.registerWarranty(
                    token = token,
                    phone = obj.optString("phone"),
                    employeeName = obj.optString("employee_name"),
                    storeName = obj.optString("store_name").ifBlank { storeName },
                    brand = obj.optString("brand").ifBlank { "Не указан" },
                    model = obj.optString("model"),
                    patternName = obj.optString("pattern_name")
                )
                "warranty_use" -> EmployeeCrmApi.useWarrantyByPhone(token, obj.optString("phone"))
                else -> true
            }
            if (ok) sent++ else failed += obj
        }

        // Only failed events are written back, in their original order, followed by any queued
        // while sending. Sent ones leave the queue.
        synchronized(this) { writeEvents(context, failed + readEvents(context).drop(events.size)) }
        return sent
    }

    /**
     * Locks the PendingSync object, the same monitor as the write at the end of flush, so a
     * read-modify-write is never interleaved with it.
     */
    @Synchronized
    private fun addEvent(context: Context, event: JSONObject) {
        val list = readEvents(context).toMutableList()
        list += event
        writeEvents(context, list)
    }

    /**
     * A missing or blank value gives an empty list. Malformed lines are skipped here and disappear
     * at the next write.
     */
    private fun readEvents(context: Context): List<JSONObject> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_EVENTS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.lines().mapNotNull { line ->
            try {
                JSONObject(Uri.decode(line))
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun writeEvents(context: Context, events: List<JSONObject>) {
        // Uri.encode escapes any line break inside an object, so the newline separator only ever
        // splits events.
        val raw = events.joinToString(separator = "\n") { Uri.encode(it.toString()) }
        // apply() updates the in-memory preferences at once, so a read right afterwards sees the
        // new list even before the disk write finishes.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EVENTS, raw)
            .apply()
    }
}
