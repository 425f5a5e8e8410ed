/*
 * Handles the warranty form on a day stats screen. Checking a cut stores its createdAt timestamp
 * as the selection, and typing updates the phone state. onAddWarranty validates both before
 * calling back. Each rejection only writes a message, while success reports phone, model and
 * pattern, then clears selection and phone.
 */
package com.solraria.app

import androidx.compose.runtime.MutableState

private fun selectedCutTimeOf(state: MutableState<Long?>): Long? = state.value
private fun setSelectedCutTime(state: MutableState<Long?>, value: Long?) { state.value = value }
private fun phoneOf(state: MutableState<String>): String = state.value
private fun setPhone(state: MutableState<String>, value: String) { state.value = value }
fun setMessage(state: MutableState<String>, value: String) { state.value = value }

fun onPhoneChanged(phone: MutableState<String>, it: String) {
    setPhone(phone, it)
}

fun onAddWarranty(
    todayCuts: List<CutHistoryItem>,
    onAddWarrantyForCut: (Long, String) -> Unit,
    selectedCutTime: MutableState<Long?>,
    message: MutableState<String>,
    phone: MutableState<String>
) {
    val selected = selectedCutTimeOf(selectedCutTime)

    if (selected == null) {
        setMessage(message, "Выберите вырез галочкой")
        return
    }

    if (phoneOf(phone).isBlank()) {
        setMessage(message, "Введите номер телефона")
        return
    }

    // The selection is matched by timestamp, so cuts sharing a createdAt resolve to the first one
    // in the list.
    val cut = todayCuts.firstOrNull { it.createdAt == selected }

    if (cut == null) {
        setMessage(message, "Вырез не найден")
        return
    }

    if (cut.cutType != "Обычный рез") {
        setMessage(message, "Гарантию можно поставить только на обычный рез")
        return
    }

    if (cut.warrantyAssigned) {
        setMessage(message, "На этот вырез гарантия уже поставлена")
        return
    }

    // The callback gets the trimmed phone, and the blank check above already rejects
    // whitespace-only input.
    onAddWarrantyForCut(selected, phoneOf(phone).trim())

    setMessage(
        message,
        "Гарантия поставлена:\n" +
                "${phoneOf(phone).trim()}\n" +
                "${cut.model}\n" +
                "${cut.patternName}\n" +
                "Дата: ${formatDate(System.currentTimeMillis())}"
    )

    setSelectedCutTime(selectedCutTime, null)
    setPhone(phone, "")
}

fun onCutChecked(
    item: CutHistoryItem,
    selectedCutTime: MutableState<Long?>,
    checked: Boolean
) {
    // Unchecking any item clears the selection, even when a different cut was selected.
    setSelectedCutTime(selectedCutTime, if (checked) item.createdAt else null)
}
