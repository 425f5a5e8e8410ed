/*
 * Shows the active store name in bold gold with its remaining cuts below, in a full-width column;
 * WarrantyScreen places it at the top of its scrolling column, above the back button.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Header line of every screen: the active store and its cuts left.
 */
@Composable
fun StoreInfo(storeName: String, cutsLeft: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Точка: $storeName", color = KsGold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Осталось резов: $cutsLeft", color = KsText, fontSize = 16.sp)
    }
}
