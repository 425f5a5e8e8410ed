/*
 * Builds one store's card in the admin list and routes its clicks into state owned by the caller.
 * The card reads and writes the shared selectedStore and message states, and hands store deletion
 * and activation to the onSelectStore and onDeleteStore callbacks. The lower handlers serve a
 * cuts-entry field: input is passed through onlyDigits into cutsAmountText, and adding cuts checks
 * that text before calling onAddCuts for the selected store. Every state access goes through the
 * small read and write helpers at the end.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of one store card in the admin list.
@Composable
fun ColumnScope.StoreCard(
    store: StoreAccount,
    selectedStore: MutableState<String>,
    employees: List<EmployeeAccount>,
    roleLimits: List<StoreRoleLimit>,
    reserve: OfflineReserveItem,
    isOwner: Boolean,
    onSelectStore: (String) -> Unit,
    onDeleteStore: (String) -> Unit,
    message: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(14.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is keyed by store name. Because the radio reads the shared selectedStore
            // state, a change made from any card recomposes every card that reads it.
            RadioButton(
                selected = readSelectedStore(selectedStore) == store.name,
                onClick = { onRadioSelect(store, selectedStore) }
            )
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(store.name, fontSize = 18.sp)
                Text("Остаток резов: ${store.cutsLeft}", fontSize = 15.sp)
                Text(roleCountText(employees, roleLimits, store.name), fontSize = 15.sp)
                // The reserve line appears only once some reserve is used or the store is locked;
                // the text always shows used against OFFLINE_RESERVE_LIMIT.
                if (reserve.used > 0 || reserve.locked) {
                    Text(
                        "Резерв: -${reserve.used}/$OFFLINE_RESERVE_LIMIT ${if (reserve.locked) " | БЛОК" else ""}",
                        fontSize = 15.sp
                    )
                    // Only the owner sees the temporary password, which cityEmergencyPassword
                    // derives from the store name, and only while the reserve line itself is
                    // shown.
                    if (isOwner) {
                        Text(
                            "Временный пароль: ${cityEmergencyPassword(store.name)}",
                            fontSize = 15.sp
                        )
                    }
                }
            }
        }

        // Unlike the radio button, this button also notifies the caller through onSelectStore and
        // posts a confirmation message.
        Button(
            onClick = { onStoreClick(store, onSelectStore, selectedStore, message) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Сделать активным городом")
        }

        if (isOwner) {
            OutlinedButton(
                onClick = { onDeleteClick(onDeleteStore, store, message) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Удалить")
            }
        }
    }
}

/**
 * The radio changes only the shared selection. It makes no callback and writes no message.
 */
private fun onRadioSelect(store: StoreAccount, selectedStore: MutableState<String>) {
    writeSelectedStore(selectedStore, store.name)
}

private fun onStoreClick(
    store: StoreAccount,
    onSelectStore: (String) -> Unit,
    selectedStore: MutableState<String>,
    message: MutableState<String>
) {
    // The selection state is updated before the callback runs. The message is written last.
    writeSelectedStore(selectedStore, store.name)
    onSelectStore(store.name)
    writeMessage(message, "Активная точка выбрана: ${store.name}")
}

private fun onDeleteClick(
    onDeleteStore: (String) -> Unit,
    store: StoreAccount,
    message: MutableState<String>
) {
    // onDeleteStore returns Unit, so the confirmation message is written whatever the callback
    // did.
    onDeleteStore(store.name)
    writeMessage(message, "Город удалён: ${store.name}")
}

private fun onCutsAmountChange(
    cutsAmountText: MutableState<String>,
    text: String
) {
    // The field stores only what onlyDigits returns, so the later toIntOrNull sees filtered text.
    writeCutsAmountText(cutsAmountText, onlyDigits(text))
}

private fun onAddCutsClick(
    onAddCuts: (String, Int) -> Unit,
    cutsAmountText: MutableState<String>,
    message: MutableState<String>,
    selectedStore: MutableState<String>
) {
    // A blank field ("" gives null), "0" and a value too large for Int (toIntOrNull gives null)
    // all end in the same message and return early. Input "15" passes with amount = 15.
    val amount = readCutsAmountText(cutsAmountText).toIntOrNull()
    if (amount == null || amount <= 0) {
        writeMessage(message, "Введите количество резов больше 0")
        return
    }

    // The field is cleared only after a successful add, so rejected input stays in place for
    // editing.
    onAddCuts(readSelectedStore(selectedStore), amount)
    writeMessage(message, "Начислено ${amount} резов для точки: ${readSelectedStore(selectedStore)}")
    writeCutsAmountText(cutsAmountText, "")
}

/**
 * These one-line accessors are the only places the file touches the values of its MutableState
 * parameters.
 */
private fun readSelectedStore(selectedStore: MutableState<String>): String = selectedStore.value
private fun writeSelectedStore(selectedStore: MutableState<String>, value: String) { selectedStore.value = value }
private fun writeMessage(message: MutableState<String>, value: String) { message.value = value }
private fun readCutsAmountText(cutsAmountText: MutableState<String>): String = cutsAmountText.value
private fun writeCutsAmountText(cutsAmountText: MutableState<String>, value: String) { cutsAmountText.value = value }
