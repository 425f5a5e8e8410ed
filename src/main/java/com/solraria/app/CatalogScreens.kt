/*
 * Lets a user walk the phone catalogue from brand to model to pattern, set up one pattern and send
 * it to a USB plotter, and review or delete saved size adjustments. CatalogScreen keeps its place
 * only in the selectedBrand and selectedModel states it is handed: an empty brand shows brands, an
 * empty model shows that brand's models, and both set show patterns. PatternScreen passes the
 * pattern's HPGL text through the size adjustment, an optional layout of several copies, the cut
 * settings and the plotter language, then sends it on the IO dispatcher. Only after the plotter
 * reports success does it call onCutUsed, and only if that returns true are film spent and history
 * written. cutRefusal and cellsPerCut supply the pre-send check and the film arithmetic that
 * PatternScreen relies on.
 */
package com.solraria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Brands, then the brand's models, then the model's patterns as cards. Brands and models come from
 * the built-in patterns, the model list of getModelsForBrand, the server catalogue's phones and the
 * downloaded patterns.
 */
@Composable
fun CatalogScreen(
    storeName: String,
    cutsLeft: Int,
    onlinePatterns: List<OnlinePattern>,
    serverCatalog: ServerDeviceCatalog,
    selectedBrand: MutableState<String>,
    selectedModel: MutableState<String>,
    onOpenPattern: (PatternItem) -> Unit,
    onBackClick: () -> Unit
) {
    // Both values are read once per composition, and the click handlers below compare these
    // snapshots, not the live states.
    val brand = selectedBrand.value
    val model = selectedModel.value
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        // Back steps up one level: a chosen model is cleared first, then the brand, and only from
        // the brand list does it leave the screen.
        TextButton(onClick = {
            when {
                model.isNotEmpty() -> selectedModel.value = ""
                brand.isNotEmpty() -> selectedBrand.value = ""
                else -> onBackClick()
            }
        }) { Text("Назад") }
        when {
            brand.isEmpty() -> {
                Text("Бренды", color = KsGold, fontSize = 24.sp)
                // Brands from the three sources are merged, blanks dropped, duplicates removed and
                // sorted. Matching is exact text, so names that differ only in case or spaces stay
                // as separate entries.
                val brands = (getAllPatterns().map { it.brand } + onlinePatterns.map { it.brand } + serverCatalog.brandsFor("Телефон"))
                    .filter { it.isNotBlank() }.distinct().sorted()
                brands.forEach { item ->
                    OutlinedButton(onClick = { selectedBrand.value = item }, modifier = Modifier.fillMaxWidth()) { Text(item) }
                }
            }
            model.isEmpty() -> {
                Text(brand, color = KsGold, fontSize = 24.sp)
                // Built-in patterns must match the brand exactly, while downloaded ones match
                // ignoring case and surrounding spaces. The list is deduplicated but, unlike
                // brands, not sorted: it keeps source order (built-in, downloaded, server, then
                // getModelsForBrand).
                val models = (getAllPatterns().filter { it.brand == brand }.map { it.model } +
                    onlinePatterns.filter { it.brand.trim().equals(brand.trim(), ignoreCase = true) }.map { it.model } +
                    serverCatalog.modelsFor("Телефон", brand) + getModelsForBrand(brand)).filter { it.isNotBlank() }.distinct()
                models.forEach { item ->
                    OutlinedButton(onClick = { selectedModel.value = item }, modifier = Modifier.fillMaxWidth()) { Text(item) }
                }
            }
            else -> {
                Text("$brand · $model", color = KsGold, fontSize = 22.sp)
                // Patterns are looked up by model name alone, and the chosen brand is not passed.
                val patterns = getPatternsForModel(model, onlinePatterns)
                if (patterns.isEmpty()) Text("Для этой модели лекал пока нет", color = KsMuted)
                patterns.forEach { pattern ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenPattern(pattern) }) {
                        PatternCardContent(pattern)
                    }
                }
            }
        }
    }
}

/**
 * One pattern: preview and size, film type, size adjustment saved per store, model, pattern and
 * film, orientation and double cut, copies laid out across the film, and the cut itself. A cut is
 * refused before anything is sent when the store has no cut left, not even in its offline reserve,
 * or not enough film; cut, film and history are spent only when the plotter accepted the job.
 */
@Composable
fun PatternScreen(
    storeName: String,
    cutsLeft: Int,
    cutsAvailable: Int,
    noCutsText: String,
    model: String,
    pattern: PatternItem,
    filmStock: List<FilmStockItem>,
    onCutUsed: suspend () -> Boolean,
    onConsumeFilm: (String, Int) -> Unit,
    onAddCutHistory: (CutHistoryItem) -> Unit,
    employeeName: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once per pattern. A null result means no file, and then the size text, the layout and
    // the cut all report that the file was not found.
    val bytes = remember(pattern) { loadPatternBytesForCut(context, pattern) }
    var filmType by remember { mutableStateOf(filmTypes.first()) }
    // Both sizes start at "0", meaning no adjustment, until the effect below loads a saved one.
    var widthText by remember { mutableStateOf("0") }
    var heightText by remember { mutableStateOf("0") }
    val horizontal = remember { mutableStateOf(false) }
    val doubleCut = remember { mutableStateOf(false) }
    var copiesText by remember { mutableStateOf("1") }
    // The same 297 is used as the film width when the cut's field does not parse.
    var filmWidthText by remember { mutableStateOf("297") }
    val message = remember { mutableStateOf("") }

    // A saved adjustment for this store, model, pattern and film fills the fields.
    LaunchedEffect(pattern, filmType) {
        // Runs again whenever the film type changes, so picking another film loads that film's
        // saved adjustment. With none saved, the fields keep whatever they held.
        if (hasSavedAdjustment(context, storeName, model, pattern.name, filmType)) {
            val saved = loadPatternAdjustment(context, storeName, model, pattern.name, filmType)
            widthText = saved.widthMm.toString()
            heightText = saved.heightMm.toString()
        }
    }

    // A comma is accepted as the decimal point, so "1,5" gives 1.5, and unparsable text gives
    // null.
    val widthMm = widthText.replace(',', '.').toFloatOrNull()
    val heightMm = heightText.replace(',', '.').toFloatOrNull()
    val copies = copiesText.toIntOrNull()
    val filmWidthMm = filmWidthText.replace(',', '.').toFloatOrNull()
    // The preview treats an unparsable size as 0 and shows the pattern unadjusted, while the cut
    // button still refuses until both fields parse.
    val adjusted = bytes?.let { applyMmAdjustmentsToHpgl(it.toString(Charsets.UTF_8), widthMm ?: 0f, heightMm ?: 0f) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text(pattern.name, color = KsGold, fontSize = 24.sp)
        Text(model, color = KsMuted, fontSize = 14.sp)
        RealPatternMiniPreview(pattern, Modifier.width(160.dp).height(220.dp).align(Alignment.CenterHorizontally))
        Text(
            if (adjusted == null) "PLT-файл для этого лекала не найден"
            else hpglPreviewSizeText(parseHpglPreviewPoints(adjusted.toByteArray(Charsets.UTF_8))),
            color = KsText
        )

        Text("Плёнка", color = KsGold, fontSize = 18.sp)
        filmTypes.forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { filmType = item }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = filmType == item, onClick = { filmType = item })
                Text(item, color = KsText)
            }
        }

        Text("Подгонка размера, мм", color = KsGold, fontSize = 18.sp)
        OutlinedTextField(widthText, { widthText = it }, Modifier.fillMaxWidth(), label = { Text("Ширина ±мм") }, singleLine = true)
        OutlinedTextField(heightText, { heightText = it }, Modifier.fillMaxWidth(), label = { Text("Высота ±мм") }, singleLine = true)
        Text(formatAdjustmentText(widthMm ?: 0f, heightMm ?: 0f), color = KsMuted, fontSize = 14.sp)
        // Saves only when both sizes parse. The key is store, model, pattern name and film type,
        // the same key the effect above reads back.
        OutlinedButton(
            onClick = {
                if (widthMm == null || heightMm == null) {
                    message.value = "Подгонка: введите числа в миллиметрах"
                } else {
                    savePatternAdjustment(context, storeName, model, pattern.name, filmType, PatternAdjustment(widthMm, heightMm, pattern.name))
                    message.value = "Подгонка сохранена: ${formatAdjustmentText(widthMm, heightMm)}"
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Сохранить подгонку") }

        SwitchRow(horizontal, if (horizontal.value) "Горизонтально" else "Вертикально")
        SwitchRow(doubleCut, "Двойной рез")

        Text("Раскладка копий по ширине плёнки", color = KsGold, fontSize = 18.sp)
        // Only digits are kept, so copies can never be negative or fractional; an empty field
        // gives null copies.
        OutlinedTextField(copiesText, { copiesText = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Копий") }, singleLine = true)
        OutlinedTextField(filmWidthText, { filmWidthText = it }, Modifier.fillMaxWidth(), label = { Text("Ширина плёнки, мм") }, singleLine = true)
        // The layout note appears only for more than one copy with a parsable film width.
        if (adjusted != null && copies != null && copies > 1 && filmWidthMm != null) {
            Text(smartLayoutInfoText(adjusted, copies, filmWidthMm, SMART_LAYOUT_GAP_MM, true), color = KsMuted, fontSize = 14.sp)
        }

        // Cells are worked out before any field check: pieces is copies raised to at least 1, so 3
        // copies of a film whose cellsPerCut is 2 need 6 cells. With more than one copy the layout
        // is built for the film width; a null layout shows the same message as a missing file.
        Button(
            onClick = {
                val pieces = (copies ?: 1).coerceAtLeast(1)
                val cells = cellsPerCut(filmType) * pieces
                val layout = if (pieces > 1 && adjusted != null) buildSmartLayoutHpgl(adjusted, pieces, filmWidthMm ?: 297f, SMART_LAYOUT_GAP_MM, true)?.hpgl else adjusted
                val refusal = cutRefusal(cutsAvailable, noCutsText, filmStock, storeName, filmType, cells)
                when {
                    // The checks run in order: unparsable fields, then a missing layout, then a
                    // lack of cuts or film. Nothing reaches the plotter unless all of them pass.
                    widthMm == null || heightMm == null || copies == null || filmWidthMm == null -> message.value = "Проверьте поля: нужны числа"
                    layout == null -> message.value = "PLT-файл для этого лекала не найден"
                    refusal != null -> message.value = refusal
                    else -> scope.launch {
                        message.value = "Отправка на плоттер..."
                        // Preparing and sending the bytes runs on the IO dispatcher; the message
                        // updates around it run in the composition's scope.
                        val result = withContext(Dispatchers.IO) {
                            // Speed and passes of the plotter settings, then the plotter's language.
                            val prepared = applyCutSettingsToHpgl(context, preparePltForPlotter(layout.toByteArray(Charsets.UTF_8)))
                            sendPltToUsbPlotter(
                                context.applicationContext,
                                prepareBytesForSelectedPlotterLanguage(context, prepared),
                                horizontal = horizontal.value,
                                doubleCut = doubleCut.value
                            )
                        }
                        // By this point the job has already been sent. If onCutUsed returns false,
                        // no film is consumed and no history is written, and the message says so.
                        message.value = if (!result.success) result.message else if (onCutUsed()) {
                            // One timestamp serves both the history entry and the date in the
                            // message, so the two always match.
                            val cutTime = System.currentTimeMillis()
                            // cells is the same figure cutRefusal checked before sending, so the
                            // film consumed matches what was checked.
                            onConsumeFilm(filmType, cells)
                            onAddCutHistory(CutHistoryItem(storeName, employeeName, model, pattern.name, filmType, cutTime, "Обычный рез"))
                            "Лекало отправлено на резку: ${pattern.name}\nПлёнка: $filmType, списано $cells яч.\nСписан 1 рез.\n" +
                                "Дата: ${formatDate(cutTime)}\n\n${result.message}"
                        } else {
                            "Плоттер принял задание, но рез не списался. Проверь баланс и историю.\n\n${result.message}"
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Вырезать") }

        // One message serves every action on this screen, and each new action replaces the text of
        // the last.
        if (message.value.isNotEmpty()) Text(message.value, color = KsText, fontSize = 16.sp)
    }
}

/**
 * Why a cut cannot start: no cut left, not even in the offline reserve, or too little film; null
 * when it can.
 */
fun cutRefusal(cutsAvailable: Int, noCutsText: String, filmStock: List<FilmStockItem>, storeName: String, filmType: String, cells: Int): String? = when {
    // Lack of cuts is checked first, so when both cuts and film are short only noCutsText is
    // returned.
    cutsAvailable <= 0 -> noCutsText
    // The message quotes the remaining cells of this store's stock of the film, for example "need
    // 6, left 4".
    !canConsumeFilmCells(filmStock, storeName, filmType, cells) ->
        "Недостаточно плёнки «$filmType»: нужно $cells яч., остаток ${filmAvailableCells(getFilmStockItem(filmStock, storeName, filmType))} яч. Добавьте листы на складе."
    else -> null
}

/**
 * Local film cells one cut uses: a sheet holds A3_CELLS_PER_SHEET of them, and the film type's
 * cells per sheet share them out.
 */
fun cellsPerCut(filmType: String): Int = (A3_CELLS_PER_SHEET / currentFilmCellsPerSheet(filmType).coerceAtLeast(1)).coerceAtLeast(1)

/**
 * Gap between copies laid out across the film.
 */
private const val SMART_LAYOUT_GAP_MM = 3f

/**
 * The size adjustments saved for the store, each with a delete button.
 */
@Composable
fun SavedAdjustmentsScreen(storeName: String, cutsLeft: Int, onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Loaded once when the screen is composed; each delete reloads the whole list from storage
    // instead of removing a single row.
    var items by remember { mutableStateOf(loadSavedAdjustments(context, storeName)) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Сохранённые подгонки", color = KsGold, fontSize = 24.sp)
        if (items.isEmpty()) Text("Сохранённых подгонок нет", color = KsMuted)
        items.forEach { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("${item.model} · ${item.patternName}", color = KsText, fontSize = 16.sp)
                    Text("Плёнка: ${item.filmType}", color = KsMuted, fontSize = 14.sp)
                    Text(formatAdjustmentText(item.widthMm, item.heightMm), color = KsMuted, fontSize = 14.sp)
                    // Deletes by the key stored in the item itself, then rereads the list for
                    // storeName.
                    OutlinedButton(onClick = {
                        deletePatternAdjustment(context, item.storeName, item.model, item.patternName, item.filmType)
                        items = loadSavedAdjustments(context, storeName)
                    }) { Text("Удалить подгонку") }
                }
            }
        }
    }
}
