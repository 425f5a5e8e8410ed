/*
 * Checks a phone number's warranty on the CRM server and falls back to the local warranty list. It
 * then reports the outcome through the shared states and a callback. The server call runs on the
 * IO dispatcher, and the states are written afterwards.
 */
package com.solraria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun lookupWarranty(
    token: String,
    phoneClean: String,
    warranties: List<WarrantyItem>,
    storeName: String,
    onWarrantyFound: (WarrantyLookupResult) -> Unit,
    loading: MutableState<Boolean>,
    lastResult: MutableState<WarrantyLookupResult?>,
    message: MutableState<String>
) {
    val serverResult = withContext(Dispatchers.IO) { EmployeeCrmApi.checkWarranty(token, phoneClean) }
    // The local list is searched only when the server reports neither available nor used. If it
    // finds nothing, the server result is kept, error included.
    val result = if (serverResult.available || serverResult.used) serverResult else {
        findLocalWarrantyByPhone(warranties, storeName, phoneClean) ?: serverResult
    }
    loading.value = false
    lastResult.value = result
    // Available is checked first, so a result with both flags set is shown as found.
    when {
        result.available -> {
            message.value = buildString {
                append("Гарантия найдена: ${result.brand} ${result.model}".trim())
                append("\nПервая установка: ")
                append(result.originalStoreName.ifBlank { "точка не указана" })
            }
            onWarrantyFound(result)
        }
        result.used -> {
            // Zero means no date was recorded; any other value is scaled by 1000 before
            // formatting.
            val usedDate = if (result.usedAtSeconds > 0) formatDate(result.usedAtSeconds * 1000) else "дата неизвестна"
            message.value = "Гарантия использована\nДата использования: $usedDate\nМодель: ${result.model.ifBlank { "не указана" }}"
        }
        result.ok -> message.value = result.message.ifBlank { "Активная гарантия по этому номеру не найдена" }
        else -> message.value = result.message.ifBlank { "Ошибка проверки гарантии" }
    }
}

/**
 * The newest active warranty for this phone in the local list, as an available lookup result with
 * the store where it was first put on (or storeName when none was recorded); null when none is
 * active.
 */
fun findLocalWarrantyByPhone(warranties: List<WarrantyItem>, storeName: String, phoneClean: String): WarrantyLookupResult? {
    // Phones match after both are trimmed. Among several active matches the latest createdAt wins,
    // and on a tie the first one wins.
    val item = warranties
        .filter { it.phone.trim() == phoneClean.trim() && isWarrantyActive(it) }
        .maxByOrNull { it.createdAt } ?: return null
    // createdAt is divided by 1000 with the remainder dropped, so 1_700_000_000_999 gives
    // 1_700_000_000.
    return WarrantyLookupResult(
        ok = true,
        available = true,
        phone = item.phone,
        model = item.model,
        patternName = item.patternName,
        originalStoreName = item.originalStoreName.ifBlank { storeName },
        createdAtSeconds = item.createdAt / 1000,
        expiresAtSeconds = warrantyExpireDate(item.createdAt) / 1000
    )
}
