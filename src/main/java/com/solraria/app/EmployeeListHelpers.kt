package com.solraria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Helpers used by the employee list: a button label that shows the block state of an
// employee, and a click handler that deletes an employee and reports it; and the state helpers of
// the licence handlers.

@Composable
fun RowScope.EmployeeBlockedLabel(employee: EmployeeAccount) {
    // Shows the action a click performs, not the current state.
    Text(if (employee.blocked) "Разблок." else "Блок")
}

fun deleteEmployeeAndReport(
    onDeleteEmployee: (String) -> Unit,
    employee: EmployeeAccount,
    message: MutableState<String>,
) {
    // Keyed by login; if this throws, the message below is never set.
    onDeleteEmployee(employee.login)
    message.value = "Учётка удалена: ${employee.employeeName}"
}

@Composable
fun RowScope.deleteButtonLabel() {
    Text("Удалить")
}

fun selectedStoreValue(selectedStore: MutableState<String>): String = selectedStore.value

fun licenseDaysValue(licenseDaysText: MutableState<String>): String = licenseDaysText.value

fun setLicenseDays(licenseDaysText: MutableState<String>, value: String) {
    licenseDaysText.value = value
}
