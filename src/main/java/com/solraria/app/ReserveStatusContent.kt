/*
 * Renders the offline reserve card as a Compose column. It shows a heading, then a single message
 * when no point is in reserve. Otherwise, for each store and reserve item pair, it shows used and
 * remaining cuts, the string cityEmergencyPassword returns for that store name and any lock
 * warning, followed by a closing note.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the reserve status card: the offline reserve heading, the per-point
// reserve lines and the warnings for locked points.
@Composable
fun ColumnScope.ReserveStatusContent(reserveAlerts: List<Pair<StoreAccount, OfflineReserveItem>>) {
    Column(Modifier.padding(16.dp)) {
        Text("Оффлайн-резерв точек", fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        // An empty list shows only the no-reserve message, so the closing note appears only when
        // at least one pair exists.
        if (reserveAlerts.isEmpty()) {
            Text("Ни одна точка не ушла в резерв.", fontSize = 16.sp)
        } else {
            reserveAlerts.forEach { (store, item) ->
                // Each point has OFFLINE_RESERVE_LIMIT offline cuts in reserve
                val remaining = (OFFLINE_RESERVE_LIMIT - item.used).coerceAtLeast(0)
                Text("${store.name}: ушёл в резерв -${item.used} резов, осталось $remaining из $OFFLINE_RESERVE_LIMIT", fontSize = 16.sp)
                Text("Временный пароль города/админа: ${cityEmergencyPassword(store.name)}", fontSize = 16.sp)
                // The warning follows item.locked alone and is not derived from remaining reaching
                // zero.
                if (item.locked) Text("⚠ ${store.name}: резерв исчерпан, точка заблокирована до начисления резов.", fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(8.dp))
            Text("Когда владелец начисляет точке новые резы, её оффлайн-резерв автоматически сбрасывается.", fontSize = 13.sp)
        }
    }
}
