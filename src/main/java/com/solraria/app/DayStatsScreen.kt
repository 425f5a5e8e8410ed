/*
 * Shows one day's cut history for a store and lets the user attach a warranty phone number to one
 * ordinary cut from today. Each recomposition filters cutHistory to items whose createdAt
 * isSameDay matches the current time, sorted newest first, and derives the counts and list from
 * that. One piece of remembered state, selectedCutTime, is shared between the list's checkboxes
 * and the warranty button. The button checks that selection again against the current list before
 * calling onAddWarrantyForCut. The caller owns the history, so the new warranty shows only once it
 * passes updated data back in.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless toward the caller: it reports clicks through onBackClick and onAddWarrantyForCut and
 * never changes cutHistory itself.
 */
@Composable
fun DayStatsScreen(
    storeName: String,
    cutsLeft: Int,
    cutHistory: List<CutHistoryItem>,
    onBackClick: () -> Unit,
    onAddWarrantyForCut: (Long, String) -> Unit
) {
    // The selected cut is identified by its createdAt value, not by an index or object. A null
    // value means nothing is selected.
    var selectedCutTime by remember { mutableStateOf<Long?>(null) }
    var phone by remember { mutableStateOf("") }
    // Holds the last validation or success text. It survives later recompositions until another
    // button press overwrites it.
    var message by remember { mutableStateOf("") }

    val scrollState = rememberScrollState()

    // Recomputed on every recomposition with a fresh current time. A list left open past the day
    // boundary therefore drops earlier items on the next recomposition.
    val todayCuts = cutHistory
        .filter { isSameDay(it.createdAt, System.currentTimeMillis()) }
        .sortedByDescending { it.createdAt }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StoreInfo(
            storeName = storeName,
            cutsLeft = cutsLeft
        )

        TextButton(onClick = onBackClick) {
            Text("Назад")
        }

        Text(
            text = "Статистика за день",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            fontSize = 28.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        val totalCuts = todayCuts.size
        // Only exact matches of the two type labels are counted. For example, with 5 cuts of which
        // 3 are ordinary, 1 is warranty and 1 has another label, this shows 5, 3 and 1, and the
        // odd one appears only in the total.
        val normalCuts = todayCuts.count { it.cutType == "Обычный рез" }
        val warrantyCuts = todayCuts.count { it.cutType == "Гарантийный рез" }

        Text(
            text = "Всего: $totalCuts | Обычных: $normalCuts | Гарантийных: $warrantyCuts",
            fontSize = 16.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Телефон для гарантии") },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Checks run in a fixed order and stop at the first failure, so only one message is shown
        // at a time.
        Button(
            onClick = {
                if (selectedCutTime == null) {
                    message = "Не выбран обычный рез"
                    return@Button
                }

                val selectedCut = todayCuts.find { it.createdAt == selectedCutTime }

                if (selectedCut == null) {
                    // Reached when the remembered selection no longer matches any item in
                    // todayCuts. This happens, for example, after cutHistory changes or the day
                    // rolls over.
                    message = "Обычный рез не найден"
                    return@Button
                }

                if (selectedCut.cutType != "Обычный рез") {
                    // The checkboxes already block these cases. The checks still run because the
                    // selected item's data may have changed since it was ticked.
                    message = "На гарантию можно выбрать только обычный рез"
                    return@Button
                }

                if (selectedCut.warrantyAssigned) {
                    message = "Гарантия уже поставлена на этот рез"
                    return@Button
                }

                if (phone.isBlank()) {
                    // The phone is only checked for being blank. Its content is passed on
                    // unchanged.
                    message = "Введи телефон"
                    return@Button
                }

                onAddWarrantyForCut(selectedCutTime!!, phone)
                message = "Гарантия добавлена"
                selectedCutTime = null
                phone = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Поставить гарантию на выбранный рез")
        }

        // The spacer sits inside the condition, so no empty gap appears before any message exists.
        if (message.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = message,
                fontSize = 16.sp
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        if (todayCuts.isEmpty()) {
            Text(
                text = "Сегодня вырезов пока нет",
                fontSize = 18.sp
            )
        } else {
            // The weight gives the list the remaining height of the outer Column, so only this
            // part scrolls while the header and button stay in place.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                todayCuts.forEach { item ->
                    // Only ordinary cuts without a warranty can be picked
                    val itemSelectable =
                        item.cutType == "Обычный рез" &&
                                !item.warrantyAssigned

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Works as single selection. Ticking a box replaces any earlier choice,
                        // and unticking clears it. If two items share a createdAt, both boxes show
                        // as checked.
                        Checkbox(
                            checked = selectedCutTime == item.createdAt,
                            onCheckedChange = { checked ->
                                selectedCutTime = if (checked) {
                                    item.createdAt
                                } else {
                                    null
                                }
                            },
                            enabled = itemSelectable
                        )

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "${formatDate(item.createdAt)} | ${item.cutType}",
                                fontSize = 16.sp
                            )
                            Text(
                                text = "${item.model} | ${item.patternName}",
                                fontSize = 16.sp
                            )

                            // Status text has three cases: a warranty is already set, with its
                            // phone; an ordinary cut that can still take one; and otherwise the
                            // warranty label.
                            if (item.warrantyAssigned) {
                                Text(
                                    text = "Гарантия уже поставлена: ${item.warrantyPhone}",
                                    fontSize = 14.sp
                                )
                            } else {
                                if (item.cutType == "Обычный рез") {
                                    Text(
                                        text = "Можно поставить на гарантию",
                                        fontSize = 14.sp
                                    )
                                } else {
                                    Text(
                                        text = "Гарантийный рез",
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }
                    }

                    Divider()
                }
            }
        }
    }
}
