package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the content of a rating row inside a card: the place, the store name and the number of cuts.
@Composable
private fun RatingRowCardContent(place: Int, storeName: String, cutsCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 44dp width keeps store names starting at the same x in every row, whether the
        // place has one digit or two.
        Text("$place.", fontSize = 20.sp, modifier = Modifier.width(44.dp))
        // Weight 1f gives the name all leftover width, pushing the count to the right edge.
        Text(storeName, fontSize = 18.sp, modifier = Modifier.weight(1f))
        Text("$cutsCount рез.", fontSize = 18.sp)
    }
}
