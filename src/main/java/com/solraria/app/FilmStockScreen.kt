package com.solraria.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The store's film stock per film type, sheets that arrive, and the film types of the server.
 */
@Composable
fun FilmStockScreen(
    storeName: String,
    cutsLeft: Int,
    filmStock: List<FilmStockItem>,
    onAddSheets: (String, Int) -> Unit,
    onRefreshFilmTypes: suspend () -> Boolean,
    onBackClick: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var names by remember { mutableStateOf(filmTypes) }
    var filmType by remember { mutableStateOf(names.first()) }
    var sheetsText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Склад плёнки", color = KsGold, fontSize = 24.sp)
        Text(getFilmStockText(filmStock, storeName), color = KsText, fontSize = 15.sp)
        names.forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { filmType = item }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = filmType == item, onClick = { filmType = item })
                Text("$item · ${currentFilmCellsPerSheet(item)} яч. на лист", color = KsText)
            }
        }
        OutlinedTextField(sheetsText, { sheetsText = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Листов A3 пришло") }, singleLine = true)
        Button(
            onClick = {
                val sheets = sheetsText.toIntOrNull() ?: 0
                if (sheets <= 0) {
                    message = "Введите количество листов больше 0"
                } else {
                    onAddSheets(filmType, sheets)
                    message = "Приход: $filmType, $sheets лист."
                    sheetsText = ""
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Добавить листы") }
        OutlinedButton(
            onClick = {
                scope.launch {
                    val refreshed = onRefreshFilmTypes()
                    names = filmTypes
                    if (filmType !in names) filmType = names.first()
                    message = if (refreshed) "Типы плёнки обновлены: ${names.joinToString()}" else "Нет сессии сервера: типы плёнки не обновлены"
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Обновить типы плёнки") }
        if (message.isNotEmpty()) Text(message, color = KsText, fontSize = 16.sp)
    }
}
