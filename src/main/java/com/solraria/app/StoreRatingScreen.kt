/*
 * Shows a ranking of stores by how many cut history entries fall on the current day and in the
 * current month. StoreRatingScreen filters the full cutHistory twice against one captured
 * timestamp. It counts the entries per store name, sorts the counts in descending order, and lays
 * out a fixed header above a scrollable body that holds both lists. RatingRow draws each ranked
 * entry from its 1-based place, the store name and the count. Only the scroll position is
 * remembered, so both rankings are rebuilt from cutHistory on every recomposition.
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
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entries are grouped by the exact storeName string. Since groupBy keeps first-seen order and
 * sortedByDescending is stable, tied stores keep their history order: entries A, B, B, A, C give A
 * 2, B 2, C 1, ranked 1, 2, 3 even though A and B tie.
 */
@Composable
fun StoreRatingScreen(
    storeName: String,
    cutsLeft: Int,
    cutHistory: List<CutHistoryItem>,
    onBackClick: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // The clock is read once so the day and month filters compare against the same instant, and it
    // is read again on each recomposition.
    val now = System.currentTimeMillis()

    // Stores ranked by number of cuts made today
    val todayRatings = cutHistory
        .filter { isSameDay(it.createdAt, now) }
        .groupBy { it.storeName }
        .map { it.key to it.value.size }
        .sortedByDescending { it.second }

    // Stores ranked by number of cuts made this month
    val monthRatings = cutHistory
        .filter { isSameMonth(it.createdAt, now) }
        .groupBy { it.storeName }
        .map { it.key to it.value.size }
        .sortedByDescending { it.second }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }

        Text(
            text = "Рейтинг магазинов",
            fontSize = 28.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Spacer(modifier = Modifier.height(20.dp))

        // weight(1f) gives this column only the height left below the header, so it scrolls while
        // the store info, back button and title stay in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "За день",
                fontSize = 22.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))

            // When no entry passes the day filter, one placeholder line replaces the whole list.
            if (todayRatings.isEmpty()) {
                Text(
                    text = "Сегодня вырезов пока нет",
                    fontSize = 16.sp,
                )
            } else {
                todayRatings.forEachIndexed { index, item ->
                    RatingRow(index + 1, item.first, item.second)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "За месяц",
                fontSize = 22.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))

            if (monthRatings.isEmpty()) {
                Text(
                    text = "В этом месяце вырезов пока нет",
                    fontSize = 16.sp,
                )
            } else {
                monthRatings.forEachIndexed { index, item ->
                    RatingRow(index + 1, item.first, item.second)
                }
            }
        }
    }
}

/**
 * The three weights sum to 1, so place, name and count take 15%, 55% and 30% of the row width left
 * after the 12dp padding.
 */
@Composable
fun RatingRow(
    place: Int,
    storeName: String,
    cutsCount: Int,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = place.toString(),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(0.15f),
            )
            Text(
                text = storeName,
                fontSize = 16.sp,
                modifier = Modifier.weight(0.55f),
            )
            Text(
                text = "$cutsCount шт.",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(0.30f),
            )
        }
    }
}
