/*
 * Screen for printing a picture onto a phone skin and then cutting the skin's contour. The
 * selected pattern's cut bytes are loaded and parsed once per pattern; the points give the size
 * text and the print geometry, while the raw bytes are shifted by the print mark offset for the
 * plotter. The chosen bitmap, scale and shift percents feed printSkinBitmapMasked, and the cut is
 * handed to skinPrintCut in a coroutine with the screen's state holders so it can report back.
 * Printing never spends a cut; only the cut button checks cutsAvailable.
 */
package com.solraria.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Skin print: the model's patterns as buttons, an image picked by the user and placed by scale and
 * move in percent, printed on A4 with bleed and registration marks, then the chosen pattern's
 * contour cut at the print's offset from the sheet edge.
 */
@Composable
fun SkinPrintScreen(
    storeName: String,
    cutsLeft: Int,
    cutsAvailable: Int,
    noCutsText: String,
    selectedModel: MutableState<String>,
    patterns: List<PatternItem>,
    firstPatternName: String,
    onCutUsed: suspend () -> Boolean,
    onAddCutHistory: (CutHistoryItem) -> Unit,
    employeeName: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Not keyed, so a later change of firstPatternName does not reset the selection.
    val selectedPatternName = remember { mutableStateOf(firstPatternName) }
    val imageScalePercent = remember { mutableStateOf(100) }
    val imageMoveX = remember { mutableStateOf(0) }
    val imageMoveY = remember { mutableStateOf(0) }
    val skinHorizontalCutEnabled = remember { mutableStateOf(false) }
    val isSkinCutSending = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    // A cancelled pick returns null and keeps the previous image and message.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        bitmap = loadBitmapFromUri(context, uri)
        message.value = if (bitmap == null) "Картинка не прочитана" else "Картинка выбрана"
    }
    // Built once per pattern list and given the same state holders, so pattern buttons change the
    // selection and placement read below.
    val itemContent = remember(patterns) { SkinPrintItemContent(patterns, selectedPatternName, imageScalePercent, imageMoveX, imageMoveY) }
    // A name matching no pattern gives null here, and then null bytes and points, which the
    // buttons report as a missing PLT file.
    val pattern = patterns.firstOrNull { it.name == selectedPatternName.value }
    val bytes = remember(pattern) { pattern?.let { loadPatternBytesForCut(context, it) } }
    // The contour is read once per pattern, for its size shown here and the page printed.
    val points = remember(bytes) { bytes?.let { parseHpglPreviewPoints(it) } }

    LazyColumn(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                StoreInfo(storeName, cutsLeft)
                TextButton(onClick = onBackClick) { Text("Назад") }
                Text("Печать скина", color = KsGold, fontSize = 24.sp)
                Text(selectedModel.value, color = KsMuted, fontSize = 14.sp)
            }
        }
        // One lazy item per pattern, drawn by the shared item content.
        items(patterns.size) { index -> itemContent.Content(this, index) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (points == null) "Выберите лекало с PLT-файлом"
                    else "Лекало: ${selectedPatternName.value}. ${hpglPreviewSizeText(points)}",
                    color = KsText
                )
                OutlinedButton(onClick = { picker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) { Text("Выбрать картинку") }
                PercentField(imageScalePercent, "Масштаб, %")
                PercentField(imageMoveX, "Сдвиг вправо, %")
                PercentField(imageMoveY, "Сдвиг вниз, %")
                Button(
                    onClick = {
                        val image = bitmap
                        when {
                            image == null -> message.value = "Сначала выберите картинку"
                            points == null -> message.value = "Выберите лекало с PLT-файлом"
                            else -> {
                                // The page is sized from the contour in millimetres; the picture
                                // is scaled and moved in percent within it.
                                val (widthMm, heightMm) = hpglPreviewSizeMm(points)
                                message.value = printSkinBitmapMasked(
                                    context, image, points, widthMm, heightMm,
                                    imageScalePercent.value.toFloat(), imageMoveX.value.toFloat(), imageMoveY.value.toFloat(),
                                    "Скин ${selectedModel.value} ${selectedPatternName.value}"
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Печать") }
                SwitchRow(skinHorizontalCutEnabled, "Горизонтальная резка")
                Button(
                    onClick = {
                        val cutBytes = bytes?.let { buildSkinCutHpglWithPrintOffset(it, SKIN_PRINT_MARK_OFFSET_MM) }
                        when {
                            cutBytes == null -> message.value = "Выберите лекало с PLT-файлом"
                            cutsAvailable <= 0 -> message.value = noCutsText
                            else -> {
                                // Set before launching so the button disables at once and repeated
                                // taps cannot start a second send; in this screen only
                                // skinPrintCut receives the flag afterwards.
                                isSkinCutSending.value = true
                                message.value = "Отправка на плоттер..."
                                scope.launch {
                                    skinPrintCut(
                                        onCutUsed, onAddCutHistory, storeName, employeeName, context, cutBytes,
                                        skinHorizontalCutEnabled, selectedModel, selectedPatternName, message, isSkinCutSending
                                    )
                                }
                            }
                        }
                    },
                    enabled = !isSkinCutSending.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Резка скина") }
                // The last status from picking, printing or cutting.
                if (message.value.isNotEmpty()) Text(message.value, color = KsText, fontSize = 16.sp)
            }
        }
    }
}

/** A whole number of percent; what is not a number is kept as typed and not applied. */
@Composable
private fun PercentField(state: MutableState<Int>, label: String) {
    // Rekeyed on the state, so a valid entry is rewritten as the number: typing "007" stores 7 and
    // shows "7". Text such as "" or "-" is kept but leaves the state unchanged.
    var text by remember(state.value) { mutableStateOf(state.value.toString()) }
    OutlinedTextField(
        text,
        { typed -> text = typed; typed.toIntOrNull()?.let { state.value = it } },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true
    )
}
