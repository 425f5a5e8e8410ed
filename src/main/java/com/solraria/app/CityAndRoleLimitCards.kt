/*
 * Builds the Compose form pieces for adding a city and editing per-city role limits, plus a helper
 * for setting a store's cut count. None of the functions owns state: the caller passes in
 * MutableState holders that text fields write to and that button handlers read. Each button
 * validates the entered text, passes parsed values to the caller's callback, and reports the
 * outcome through the shared message state. The selectedStore value links the cards: adding a city
 * makes it the selected one, and role limits are saved against whichever store is selected at
 * click time.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sets the remaining cut count for the selected store when the entered amount is a non-negative number.
private fun applyCutsAmount(
    onSetCuts: (String, Int) -> Unit,
    cutsAmountText: MutableState<String>,
    message: MutableState<String>,
    selectedStore: MutableState<String>
) {
    // toIntOrNull gives null for blank, non-numeric or out-of-Int-range text, so "12" becomes 12
    // while "", "abc" or "99999999999" become null.
    val amount = cutsAmountText.value.toIntOrNull()

    // A negative amount such as "-3" is rejected along with unparsable text, so the callback only
    // ever receives values of zero or more.
    if (amount == null || amount < 0) {
        message.value = "Введите корректный остаток резов"
        return
    }

    onSetCuts(selectedStore.value, amount)
    message.value = "Остаток установлен для точки ${selectedStore.value}: $amount"
    // The field is cleared only after a successful set; on error the entered text stays so it can
    // be corrected.
    cutsAmountText.value = ""
}

/**
 * Renders a title, a city-name field and a button that registers the trimmed name through
 * onAddStore.
 */
@Composable
fun ColumnScope.AddCityCardContent(
    onAddStore: (String) -> Unit,
    selectedStore: MutableState<String>,
    newCityText: MutableState<String>,
    message: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = "Добавить новый город", fontSize = 22.sp)
        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = newCityText.value,
            onValueChange = { newCityText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название города") }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The name is trimmed before the blank check, so "  Kazan " is stored as "Kazan" and
        // whitespace-only input is rejected without calling onAddStore.
        Button(
            onClick = {
                val city = newCityText.value.trim()
                if (city.isBlank()) {
                    message.value = "Введите название города"
                    return@Button
                }

                onAddStore(city)
                selectedStore.value = city
                message.value = "Город добавлен: $city"
                newCityText.value = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Добавить город")
        }
    }
}

/**
 * Renders two limit fields for the selected store and saves them together through saveRoleLimits.
 */
@Composable
fun ColumnScope.RoleLimitsCardContent(
    onUpdateRoleLimit: (String, Int, Int) -> Unit,
    selectedStore: MutableState<String>,
    adminLimitText: MutableState<String>,
    employeeLimitText: MutableState<String>,
    message: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title reads selectedStore.value during composition, so it follows whichever city was
        // last selected or added.
        Text(text = "Лимиты ролей для города: ${selectedStore.value}", fontSize = 22.sp)
        Spacer(modifier = Modifier.height(8.dp))

        // Each keystroke is passed through onlyDigits before being stored, and the field shows
        // whatever that returns.
        OutlinedTextField(
            value = adminLimitText.value,
            onValueChange = { adminLimitText.value = onlyDigits(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Лимит ADMIN") }
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = employeeLimitText.value,
            onValueChange = { employeeLimitText.value = onlyDigits(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Лимит EMPLOYEE") }
        )

        Spacer(modifier = Modifier.height(8.dp))

        Button(
            onClick = {
                saveRoleLimits(
                    onUpdateRoleLimit = onUpdateRoleLimit,
                    adminLimitText = adminLimitText,
                    employeeLimitText = employeeLimitText,
                    selectedStore = selectedStore,
                    message = message
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Сохранить лимиты")
        }
    }
}

// Saves both role limits for the selected store when both fields hold a number.
private fun saveRoleLimits(
    onUpdateRoleLimit: (String, Int, Int) -> Unit,
    adminLimitText: MutableState<String>,
    employeeLimitText: MutableState<String>,
    selectedStore: MutableState<String>,
    message: MutableState<String>
) {
    // Parsing can still fail after filtering: an empty field or a digit string too large for Int
    // yields null.
    val adminLimit = adminLimitText.value.toIntOrNull()
    val employeeLimit = employeeLimitText.value.toIntOrNull()
    if (adminLimit == null || employeeLimit == null) {
        message.value = "Введите оба лимита числами"
        return
    }

    // Nothing is sent unless both limits parsed, and the fields are not cleared, so the saved
    // values stay visible.
    onUpdateRoleLimit(selectedStore.value, adminLimit, employeeLimit)
    message.value = "Лимиты сохранены для ${selectedStore.value}: директор $adminLimit, мастера $employeeLimit"
}
