/*
 * Stores cut history in SharedPreferences as newline-separated records, each holding nine
 * '|'-joined fields, and reads them back while skipping bad lines. From that history and a
 * warranty list, it builds Russian-language texts: today's cut statistics and the result of a
 * warranty lookup by phone, model, pattern and film. Day and month checks compare formatted
 * timestamps in the device's default time zone. saveCutHistory writes the whole list at once, and
 * loadCutHistory depends on the same field order.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Each history line holds one item as URL-encoded fields joined by '|'.
fun saveCutHistory(context: Context, history: List<CutHistoryItem>) {
    // Uri.encode escapes '|' and newline inside text fields, so splitting on them later stays
    // correct; the Long and Boolean values need no escaping. This order fixes the read indices: 0
    // store, 1 model, 2 pattern, 3 createdAt, 4 cutType, 5 phone, 6 assigned, 7 film, 8 employee.
    val text = history.joinToString("\n") { item ->
        listOf(
            Uri.encode(item.storeName),
            Uri.encode(item.model),
            Uri.encode(item.patternName),
            item.createdAt.toString(),
            Uri.encode(item.cutType),
            Uri.encode(item.warrantyPhone),
            item.warrantyAssigned.toString(),
            Uri.encode(item.filmType),
            Uri.encode(item.employeeName)
        ).joinToString("|")
    }

    // The full list goes under a single key, so each save replaces the previous history entirely;
    // apply() writes in the background.
    context.getSharedPreferences(CUT_HISTORY_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(CUT_HISTORY_LIST_KEY, text)
        .apply()
}

fun loadCutHistory(context: Context): List<CutHistoryItem> {
    val text = context.getSharedPreferences(CUT_HISTORY_PREFS_NAME, Context.MODE_PRIVATE)
        .getString(CUT_HISTORY_LIST_KEY, "") ?: ""

    // Missing or empty prefs give an empty list without any parsing.
    if (text.isBlank()) {
        return emptyList()
    }

    // Lines that cannot be parsed are skipped; film type and employee name are optional fields.
    return text.lines().mapNotNull { line ->
        try {
            val parts = line.split("|")

            // Records with seven or eight fields still load, because film and employee name fall
            // back to defaults below.
            if (parts.size < 7) {
                null
            } else {
                // With eight fields, parts[7] is the film and the employee name becomes ""; with
                // seven fields, the film becomes "Пленка".
                CutHistoryItem(
                    storeName = Uri.decode(parts[0]),
                    employeeName = Uri.decode(parts.getOrNull(8) ?: ""),
                    model = Uri.decode(parts[1]),
                    patternName = Uri.decode(parts[2]),
                    filmType = Uri.decode(parts.getOrNull(7) ?: "Пленка"),
                    createdAt = parts[3].toLong(),
                    cutType = Uri.decode(parts[4]),
                    warrantyPhone = Uri.decode(parts[5]),
                    warrantyAssigned = parts[6].toBoolean()
                )
            }
        } catch (e: Exception) {
            // A non-numeric createdAt throws in toLong and drops only that line. toBoolean never
            // throws; any text other than "true" (ignoring case) becomes false.
            null
        }
    }
}

/**
 * Both timestamps are formatted as yyyyMMdd in the default time zone, so 23:59 and 00:01 of the
 * next day compare as different days.
 */
fun isSameDay(first: Long, second: Long): Boolean {
    val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    return format.format(Date(first)) == format.format(Date(second))
}

/**
 * Same approach with yyyyMM, so any two moments in one calendar month match.
 */
fun isSameMonth(first: Long, second: Long): Boolean {
    val format = SimpleDateFormat("yyyyMM", Locale.getDefault())
    return format.format(Date(first)) == format.format(Date(second))
}

fun getTodayStatsText(history: List<CutHistoryItem>): String {
    val now = System.currentTimeMillis()
    // "Today" follows the device clock and time zone at the moment of the call.
    val todayItems = history.filter { isSameDay(it.createdAt, now) }

    if (todayItems.isEmpty()) {
        return "Сегодня резов пока нет"
    }

    // Only these two exact strings are counted, so items with another cutType add to the total but
    // to neither count.
    val normalCount = todayItems.count { it.cutType == "Обычный рез" }
    val warrantyCount = todayItems.count { it.cutType == "Гарантийный рез" }

    return buildString {
        append("Статистика за сегодня\n")
        append("Всего резов: ${todayItems.size}\n")
        append("Обычных резов: $normalCount\n")
        append("Гарантийных резов: $warrantyCount\n\n")

        // Entries are listed newest first.
        todayItems.sortedByDescending { it.createdAt }.forEach { item ->
            append(formatDate(item.createdAt)).append("\n")
            append(item.cutType).append("\n")
            if (item.employeeName.isNotBlank()) {
                append("Мастер: ").append(item.employeeName).append("\n")
            }
            append(item.model).append(" | ").append(item.patternName).append("\n")
            append("Плёнка: ").append(item.filmType).append("\n")
            if (item.warrantyPhone.isNotBlank()) {
                append("Телефон: ").append(item.warrantyPhone).append("\n")
            }
            append("Гарантия поставлена: ").append(if (item.warrantyAssigned) "да" else "нет").append("\n")
            append("----------------------\n")
        }
    }
}

fun hasCutAvailableForWarranty(
    model: String,
    patternName: String,
    filmType: String,
    history: List<CutHistoryItem>
): Boolean {
    // Case-sensitive exact matches on model, pattern and film; only a normal cut whose warranty is
    // not yet assigned qualifies.
    return history.any {
        it.model == model &&
                it.patternName == patternName &&
                it.filmType == filmType &&
                it.cutType == "Обычный рез" &&
                !it.warrantyAssigned
    }
}

fun getWarrantyInfoText(
    phone: String,
    model: String,
    patternName: String,
    filmType: String,
    warranties: List<WarrantyItem>
): String {
    // Only the entered phone is trimmed; a stored phone must equal the trimmed value exactly.
    val cleanPhone = phone.trim()

    if (cleanPhone.isBlank()) {
        return "Введите номер телефона"
    }

    val exactMatches = warranties.filter {
        it.phone == cleanPhone &&
        it.model == model &&
        it.patternName == patternName &&
        it.filmType == filmType
    }.sortedByDescending { it.createdAt }

    // Without an exact match, every warranty on this phone is shown newest first, so the user sees
    // which items it covers.
    if (exactMatches.isEmpty()) {
        val phoneOnlyMatches = warranties
            .filter { it.phone == cleanPhone }
            .sortedByDescending { it.createdAt }

        if (phoneOnlyMatches.isEmpty()) {
            return "Гарантия по номеру $cleanPhone не найдена"
        }

        return buildString {
            append("По этому номеру есть гарантии, но не на это лекало:")
            append("\n\n")

            phoneOnlyMatches.forEach { item ->
                append(item.model).append(" | ").append(item.patternName).append("\n")
                append("Плёнка: ").append(item.filmType).append("\n")
                if (item.originalStoreName.isNotBlank()) {
                    append("Первая установка: ").append(item.originalStoreName).append("\n")
                }
                append("Поставлена: ").append(formatDate(item.createdAt)).append("\n")
                append("Истекает: ").append(formatDate(warrantyExpireDate(item.createdAt))).append("\n")
                // Used takes precedence over active, which takes precedence over expired; a used
                // warranty with a null usedAt shows no date.
                append(
                    if (item.used) {
                        "Статус: использована ${item.usedAt?.let { usedDate -> formatDate(usedDate) } ?: ""}\n"
                    } else if (isWarrantyActive(item)) {
                        "Статус: активна\n"
                    } else {
                        "Статус: истекла ${formatDate(warrantyExpireDate(item.createdAt))}\n"
                    }
                )
                append("\n")
            }
        }
    }

    // Each exact match gets its own block, so repeated warranties on the same item are all listed,
    // newest first.
    return buildString {
        exactMatches.forEach { item ->
            append("Гарантия найдена")
            append("\n")
            append("Телефон: ").append(item.phone).append("\n")
            append("Модель: ").append(item.model).append("\n")
            append("Лекало: ").append(item.patternName).append("\n")
            append("Плёнка: ").append(item.filmType).append("\n")
            if (item.originalStoreName.isNotBlank()) {
                append("Первая установка: ").append(item.originalStoreName).append("\n")
            }
            append("Поставлена: ").append(formatDate(item.createdAt)).append("\n")
            append("Истекает: ").append(formatDate(warrantyExpireDate(item.createdAt))).append("\n")
            append(
                if (item.used) {
                    "Статус: использована ${item.usedAt?.let { usedDate -> formatDate(usedDate) } ?: ""}\n"
                } else if (isWarrantyActive(item)) {
                    "Статус: активна\n"
                } else {
                    "Статус: истекла ${formatDate(warrantyExpireDate(item.createdAt))}\n"
                }
            )
            append("----------------------\n")
        }
    }
}

/**
 * Returns the same path on every call and creates it, with any missing parents, when it does not
 * exist.
 */
fun encryptedPatternsDir(context: Context): File {
    val dir = File(context.filesDir, "encrypted_patterns")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir
}
