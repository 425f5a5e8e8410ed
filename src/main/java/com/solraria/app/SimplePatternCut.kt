/*
 * Sends the plot bytes of a user-built pattern to the USB plotter on the IO dispatcher. Only if
 * the plotter reports success and onCutUsed counts the cut does it write off film, record a
 * history entry and put a summary in message. Every branch ends by setting message, the only state
 * this function writes. When either the send or the count fails, film and history are left
 * untouched.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun simplePatternCut(
    onCutUsed: suspend () -> Boolean,
    onConsumeFilm: (String, Int) -> Unit,
    cellsToUse: Int,
    onAddCutHistory: (CutHistoryItem) -> Unit,
    storeName: String,
    employeeName: String,
    context: android.content.Context,
    bytes: ByteArray,
    horizontal: androidx.compose.runtime.MutableState<Boolean>,
    doubleCutEnabled: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    topWidthText: androidx.compose.runtime.MutableState<String>,
    bottomWidthText: androidx.compose.runtime.MutableState<String>,
    heightText: androidx.compose.runtime.MutableState<String>,
    topLeftRadiusText: androidx.compose.runtime.MutableState<String>,
    topRightRadiusText: androidx.compose.runtime.MutableState<String>,
    bottomRightRadiusText: androidx.compose.runtime.MutableState<String>,
    bottomLeftRadiusText: androidx.compose.runtime.MutableState<String>,
    circleCutoutEnabled: androidx.compose.runtime.MutableState<Boolean>,
    capsuleCutoutEnabled: androidx.compose.runtime.MutableState<Boolean>,
    selectedFilmType: androidx.compose.runtime.MutableState<String>
) {
    // The blocking USB transfer runs off the caller's dispatcher, and the code resumes on the
    // caller's context before any state is written.
    val resultCustom = withContext(Dispatchers.IO) {
        // sendPltToUsbPlotter turns the contour 90 degrees unless horizontal is set, so only
        // vertical layouts are turned.
        sendPltToUsbPlotter(
            context.applicationContext,
            bytes,
            horizontal = horizontal.value,
            doubleCut = doubleCutEnabled.value
        )
    }
    if (resultCustom.success) {
        // onCutUsed runs only after a successful send; if it returns false, the job is already on
        // the plotter but film and history are skipped.
        if (onCutUsed()) {
            val cutTime = System.currentTimeMillis()
            // The name is built from the raw text fields, so blank or malformed input appears as
            // typed; cutout tags appear only when enabled, and orientation is always the last
            // token.
            val cutName =
                "Лекало верх:${topWidthText.value} низ:${bottomWidthText.value} выс:${heightText.value} R:${topLeftRadiusText.value}/${topRightRadiusText.value}/${bottomRightRadiusText.value}/${bottomLeftRadiusText.value} ${if (circleCutoutEnabled.value) "круг " else ""}${if (capsuleCutoutEnabled.value) "капсула " else ""}${if (horizontal.value) "гор." else "верт."}"

            // cellsToUse is written off exactly as given, with no check here against zero or
            // stock.
            onConsumeFilm(selectedFilmType.value, cellsToUse)
            onAddCutHistory(
                CutHistoryItem(
                    storeName,
                    employeeName,
                    "Свободная форма",
                    "Свободная форма: $cutName",
                    selectedFilmType.value,
                    cutTime,
                    "Свободная форма"
                )
            )

            // The date comes from the same cutTime stored in the history entry, so the message and
            // the record show the same moment.
            message.value =
                "Самодельное лекало отправлено на резку.\n" +
                "Плёнка: ${selectedFilmType.value}, списано $cellsToUse яч.\n" +
                "Списан 1 рез.\n" +
                "Дата: ${formatDate(cutTime)}\n\n${resultCustom.message}"
        } else {
            message.value = "Плоттер принял задание, но рез не списался локально/на сервере. " +
                "Проверь баланс/интернет и историю.\n\n${resultCustom.message}"
        }
    } else {
        message.value = resultCustom.message
    }
}
