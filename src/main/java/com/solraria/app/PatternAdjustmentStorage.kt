/*
 * Keeps one float width, one float height and a title per combination of store, model, pattern and
 * film type in a single shared-preferences file. Each combination maps to one key, and its value
 * has the form "width|height|encodedTitle". Save, load, check and delete all build the key through
 * adjustmentKey, so they must be given the same four arguments to reach the same entry.
 * loadSavedAdjustments instead reads every entry in the file and rebuilds the items from both the
 * key and the value.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri

// Reading and writing per-store, per-model pattern adjustments kept in shared preferences,
// and merging database and online pattern lists for a given device model.

// The built-in patterns of allPatterns.
fun getAllPatterns(): List<DevicePattern> = allPatterns

fun getPatternsForModel(model: String, onlinePatterns: List<OnlinePattern> = emptyList()): List<PatternItem> {
    val localPatterns = getAllPatterns()
        .filter { it.model == model }
        .map { it.pattern }

    // Built-in patterns need an exact model match, while online ones are matched after trimming
    // and lowercasing. For example, "Galaxy S21" matches an online "galaxy s21 ", but a built-in
    // one only if it is exactly "Galaxy S21".
    val normalizedModel = model.trim().lowercase()
    // Downloaded items have no image resource, and localFilePath is used as their plt file name as
    // well.
    val downloadedPatterns = onlinePatterns
        .filter { it.model.trim().lowercase() == normalizedModel }
        .map { item ->
            PatternItem(
                name = item.patternName,
                imageRes = null,
                pltFileName = item.localFilePath,
                localFilePath = item.localFilePath,
                comment = item.comment,
                previewLocalPath = item.previewLocalPath
            )
        }

    // Built-in patterns come first and downloaded ones after them. Same-named entries from both
    // sources are both kept.
    return localPatterns + downloadedPatterns
}


// Each part is URI-encoded so that "|" inside a name cannot break the key layout.
fun adjustmentKey(storeName: String, model: String, patternName: String, filmType: String = "Пленка"): String {
    return listOf(
        Uri.encode(storeName),
        Uri.encode(model),
        Uri.encode(patternName),
        Uri.encode(filmType)
    ).joinToString("|")
}

fun savePatternAdjustment(
    context: Context,
    storeName: String,
    model: String,
    patternName: String,
    filmType: String = "Пленка",
    adjustment: PatternAdjustment
) {
    val prefs = context.getSharedPreferences(ADJUSTMENT_PREFS_NAME, Context.MODE_PRIVATE)
    // The title is encoded so that a "|" inside it cannot add an extra field. Float.toString never
    // produces "|".
    val value = listOf(
        adjustment.widthMm.toString(),
        adjustment.heightMm.toString(),
        Uri.encode(adjustment.title)
    ).joinToString("|")

    // apply() updates the in-memory preferences at once, so a load right after this sees the new
    // value before the disk write ends.
    prefs.edit()
        .putString(adjustmentKey(storeName, model, patternName, filmType), value)
        .apply()
}

fun loadPatternAdjustment(
    context: Context,
    storeName: String,
    model: String,
    patternName: String,
    filmType: String = "Пленка"
): PatternAdjustment {
    val prefs = context.getSharedPreferences(ADJUSTMENT_PREFS_NAME, Context.MODE_PRIVATE)
    // A missing key gives "", which splits to [""]. That yields 0f, 0f and an empty title, the
    // same as a stored zero adjustment, so use hasSavedAdjustment to tell the two apart.
    val value = prefs.getString(adjustmentKey(storeName, model, patternName, filmType), "").orEmpty()
    val parts = value.split("|")
    return PatternAdjustment(
        widthMm = parts.getOrNull(0)?.toFloatOrNull() ?: 0f,
        heightMm = parts.getOrNull(1)?.toFloatOrNull() ?: 0f,
        title = Uri.decode(parts.getOrNull(2).orEmpty())
    )
}

fun hasSavedAdjustment(
    context: Context,
    storeName: String,
    model: String,
    patternName: String,
    filmType: String = "Пленка"
): Boolean {
    val prefs = context.getSharedPreferences(ADJUSTMENT_PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.contains(adjustmentKey(storeName, model, patternName, filmType))
}

fun loadSavedAdjustments(
    context: Context,
    onlyStoreName: String? = null
): List<SavedAdjustmentItem> {
    val prefs = context.getSharedPreferences(ADJUSTMENT_PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.all.mapNotNull { entry ->
        val keyParts = entry.key.split("|")
        // Entries whose value is not a String are skipped.
        val rawValue = entry.value as? String ?: return@mapNotNull null
        // Keys with fewer than three parts are dropped. A key with only three parts is read as
        // film type "Пленка".
        if (keyParts.size < 3) return@mapNotNull null

        val storeName = Uri.decode(keyParts[0])
        val model = Uri.decode(keyParts[1])
        val patternName = Uri.decode(keyParts[2])
        val filmType = Uri.decode(keyParts.getOrNull(3) ?: "Пленка")

        // The filter compares the decoded store name, so onlyStoreName is passed as plain text.
        if (onlyStoreName != null && storeName != onlyStoreName) return@mapNotNull null

        val valueParts = rawValue.split("|")
        SavedAdjustmentItem(
            storeName = storeName,
            model = model,
            patternName = patternName,
            filmType = filmType,
            widthMm = valueParts.getOrNull(0)?.toFloatOrNull() ?: 0f,
            heightMm = valueParts.getOrNull(1)?.toFloatOrNull() ?: 0f,
            title = Uri.decode(valueParts.getOrNull(2).orEmpty())
        )
    }.sortedWith(compareBy<SavedAdjustmentItem> { it.storeName }.thenBy { it.model }.thenBy { it.patternName }.thenBy { it.filmType })
}

fun deletePatternAdjustment(
    context: Context,
    storeName: String,
    model: String,
    patternName: String,
    filmType: String = "Пленка"
) {
    val prefs = context.getSharedPreferences(ADJUSTMENT_PREFS_NAME, Context.MODE_PRIVATE)
    // Removing a key that is not stored leaves the preferences unchanged.
    prefs.edit()
        .remove(adjustmentKey(storeName, model, patternName, filmType))
        .apply()
}
