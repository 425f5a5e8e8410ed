/*
 * Sends the cut contour for an Epson-printed skin to the USB plotter, then, when the send succeeds
 * and onCutUsed counts it, adds a history entry and writes the outcome text into message. Unlike
 * the pattern cut, no film is written off here. isSkinCutSending is cleared after the message is
 * set.
 */
package com.solraria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun skinPrintCut(
    onCutUsed: suspend () -> Boolean,
    onAddCutHistory: (CutHistoryItem) -> Unit,
    storeName: String,
    employeeName: String,
    context: android.content.Context,
    cutBytes: ByteArray,
    skinHorizontalCutEnabled: androidx.compose.runtime.MutableState<Boolean>,
    selectedModel: androidx.compose.runtime.MutableState<String>,
    selectedPatternName: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
    isSkinCutSending: androidx.compose.runtime.MutableState<Boolean>
) {
    val resultCut = withContext(Dispatchers.IO) {
        // Unlike the pattern cut, the contour is turned 90 degrees when the horizontal flag is set.
        // Double cut is always off, and the contour keeps the print's offset from the sheet edge.
        sendPltToUsbPlotter(
            context.applicationContext,
            cutBytes,
            horizontal = !skinHorizontalCutEnabled.value,
            doubleCut = false,
            offsetUnits = (SKIN_PRINT_MARK_OFFSET_MM * 40).toInt()
        )
    }
    // The whole if-expression yields the text assigned to message, so each branch must end in a
    // string.
    message.value = if (resultCut.success) {
        if (onCutUsed()) {
            val cutTime = System.currentTimeMillis()
            // The entry stores the pattern name with a print suffix and a fixed print label in
            // place of a selected film type.
            onAddCutHistory(
                CutHistoryItem(
                    storeName,
                    employeeName,
                    selectedModel.value,
                    selectedPatternName.value + " (печать)",
                    "Печать Epson",
                    cutTime,
                    "Печать Epson + резка",
                    "",
                    false
                )
            )
            "Резка скина Epson записана в историю.\n" +
                "Мастер: $employeeName\n" +
                "Дата: ${formatDate(cutTime)}\n" +
                "Метка: 10 мм от края листа.\n" +
                "Ориентация: ${if (skinHorizontalCutEnabled.value) "горизонтальная" else "вертикальная"}.\n" +
                "${selectedModel.value}\n" +
                "${selectedPatternName.value}\n\n" +
                resultCut.message
        } else {
            "Плоттер принял задание, но рез не списался локально/на сервере. " +
                "Проверь баланс/интернет и историю.\n\n${resultCut.message}"
        }
    } else {
        resultCut.message
    }
    // Reset on every normal return, after message is filled, so the flag drops only once the
    // outcome text is in place.
    isSkinCutSending.value = false
}
