/*
 * Runs the warranty flow in one composable that keeps all its state locally. The lookup button
 * launches lookupWarranty on the screen's coroutine scope, passing it loading, message and
 * lastResult, plus a callback that sets found. The details text is built from lastResult and the
 * matching local warranty, and the re-cut controls appear only while found is set. A re-cut
 * resolves the pattern and film type, checks film stock, and sends the job on the IO dispatcher.
 * Only after the plotter reports success does it record the warranty use, consume film, append
 * history and clear found.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks a phone number up with the CRM, else in the local list, shows the local details, and for an
 * active warranty cuts its pattern again. The re-cut spends no cut from the balance; the warranty
 * is marked used on the CRM and here only when the plotter accepted the job.
 */
@Composable
fun WarrantyScreen(
    storeName: String,
    cutsLeft: Int,
    token: String,
    employeeName: String,
    warranties: List<WarrantyItem>,
    onlinePatterns: List<OnlinePattern>,
    filmStock: List<FilmStockItem>,
    onWarrantyUsed: (WarrantyLookupResult, Long) -> Unit,
    onConsumeFilm: (String, Int) -> Unit,
    onAddCutHistory: (CutHistoryItem) -> Unit,
    onBackClick: () -> Unit
) {
    // Read here because cutWarrantyPattern and useWarrantyEntryInBackground run inside launched
    // coroutines, where a CompositionLocal cannot be read.
    val context = LocalContext.current
    // The scope is tied to this composable, so a lookup or cut still running when the screen
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    // Disables the lookup button; it is set true here and only handed to lookupWarranty
    // afterwards.
    val loading = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf<WarrantyLookupResult?>(null) }
    val message = remember { mutableStateOf("") }
    val horizontal = remember { mutableStateOf(false) }
    val doubleCut = remember { mutableStateOf(false) }
    // Gates the re-cut controls; kept apart from lastResult, which only feeds the details text.
    var found by remember { mutableStateOf<WarrantyLookupResult?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Гарантия", color = KsGold, fontSize = 24.sp)
        OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон клиента") }, singleLine = true)
        // Both results are cleared before the blank check, so neither an empty phone nor a new
        // lookup leaves the previous number's controls on screen.
        Button(
            onClick = {
                found = null
                lastResult.value = null
                if (phone.isBlank()) {
                    message.value = "Введите номер телефона"
                    return@Button
                }
                loading.value = true
                message.value = "Проверка гарантии..."
                scope.launch {
                    // The trimmed phone is used, and the local match below trims too, so spaces
                    // around the number do not break either match.
                    lookupWarranty(token, phone.trim(), warranties, storeName, { found = it }, loading, lastResult, message)
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Проверить гарантию") }

        if (message.value.isNotEmpty()) Text(message.value, color = KsText, fontSize = 16.sp)
        // The local entry must match phone, model and pattern; without one, the first entry of
        // filmTypes is passed as the film type.
        lastResult.value?.let { result ->
            val local = warranties.firstOrNull { it.phone == phone.trim() && it.model == result.model && it.patternName == result.patternName }
            Text(getWarrantyInfoText(phone, result.model, result.patternName, local?.filmType ?: filmTypes.first(), warranties), color = KsMuted, fontSize = 14.sp)
        }

        // The orientation and double-cut switches keep their values across lookups; only their
        // visibility depends on found.
        found?.let { warranty ->
            SwitchRow(horizontal, if (horizontal.value) "Горизонтально" else "Вертикально")
            SwitchRow(doubleCut, "Двойной рез")
            // The pattern is found by name among the model's patterns, while the film type comes
            // from the first local warranty with the same phone and model, ignoring pattern;
            // cellsPerCut turns it into the cells to reserve.
            Button(
                onClick = {
                    val pattern = getPatternsForModel(warranty.model, onlinePatterns).firstOrNull { it.name == warranty.patternName }
                    val filmType = warranties.firstOrNull { it.phone == warranty.phone && it.model == warranty.model }?.filmType ?: filmTypes.first()
                    val cells = cellsPerCut(filmType)
                    when {
                        // Checks run in order, a missing pattern before film stock, and neither
                        // failure sends anything to the plotter.
                        pattern == null -> message.value = "Лекало «${warranty.patternName}» для ${warranty.model} не найдено"
                        // Film is only checked for this store here and is consumed after the
                        // plotter succeeds, through onConsumeFilm.
                        !canConsumeFilmCells(filmStock, storeName, filmType, cells) ->
                            message.value = "Недостаточно плёнки «$filmType» для гарантийного реза. Добавьте листы на складе."
                        else -> scope.launch {
                            message.value = "Отправка на плоттер..."
                            // The send runs on Dispatchers.IO so it does not block the main
                            // thread; the switches are passed as state objects.
                            val result = withContext(Dispatchers.IO) { cutWarrantyPattern(context, pattern, horizontal, doubleCut) }
                            // On failure only the plotter's message is shown: no warranty use,
                            // film or history is recorded, and found stays set so the cut can be
                            // retried.
                            if (!result.success) {
                                message.value = result.message
                                return@launch
                            }
                            // One timestamp serves the used callback, the history entry and the
                            // message, so all three show the same time.
                            val usedAt = System.currentTimeMillis()
                            // Builds a single entry from the phone to every local warranty with
                            // that phone, the form useWarrantyEntryInBackground takes.
                            val entry = mapOf(warranty.phone to warranties.filter { it.phone == warranty.phone }).entries.first()
                            useWarrantyEntryInBackground(token, entry, context)
                            onWarrantyUsed(warranty, usedAt)
                            onConsumeFilm(filmType, cells)
                            onAddCutHistory(CutHistoryItem(storeName, employeeName, warranty.model, warranty.patternName, filmType, usedAt, "Гарантийный рез", warranty.phone, true))
                            // Clearing found hides the controls, so the same result cannot be
                            // re-cut without a new lookup.
                            found = null
                            message.value = "Гарантийный рез выполнен: ${warranty.model} | ${warranty.patternName}\n" +
                                "Гарантия использована ${formatDate(usedAt)}\n\n${result.message}"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Гарантийный рез") }
        }
    }
}
