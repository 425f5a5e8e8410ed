/*
 * Renders a form for adding a staff member inside a column, with name, login and password fields
 * and, for owners only, a role choice. All of these are bound to MutableState holders passed in by
 * the caller, so the values survive recomposition and are read back when the button is clicked.
 * The click handler trims and validates the input. On failure it writes an error text into message
 * and stops; otherwise it hands a NewEmployeeRequest to onAddEmployee. Owners are checked against
 * per-role caps from roleLimits and must pick a store for a master. Non-owners are pinned to their
 * own storeName and the EMPLOYEE role.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Nothing here clears the fields or message after a successful add, so resetting the form is left
 * to whoever owns these states and the onAddEmployee callback.
 */
@Composable
private fun ColumnScope.AddEmployeeCardContent(
    isOwner: Boolean,
    selectedStore: MutableState<PartnerPoint?>,
    storeName: String?,
    employees: List<UserInfo>,
    roleLimits: List<RoleLimit>,
    onAddEmployee: (NewEmployeeRequest) -> Unit,
    newEmployeeName: MutableState<String>,
    newEmployeeLogin: MutableState<String>,
    newEmployeePassword: MutableState<String>,
    newEmployeeRole: MutableState<UserRole>,
    message: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Добавить сотрудника", fontSize = 22.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // The same isOwner flag picks this hint, decides whether the role radios appear, and
        // selects which validation branch the button runs.
        Text(if (isOwner) "Владелец может добавить мастера или администратора." else "Директор может добавлять только мастеров своей точки.", fontSize = 14.sp)
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(value = newEmployeeName.value, onValueChange = { newEmployeeName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Имя сотрудника") })
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(value = newEmployeeLogin.value, onValueChange = { newEmployeeLogin.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Логин") })
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(value = newEmployeePassword.value, onValueChange = { newEmployeePassword.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Пароль") })
        Spacer(modifier = Modifier.height(8.dp))

        // Each radio is selected by comparing against the single newEmployeeRole value, so at most
        // one of the two shows as chosen.
        if (isOwner) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = newEmployeeRole.value == UserRole.EMPLOYEE, onClick = { newEmployeeRole.value = UserRole.EMPLOYEE })
                Text("Мастер")
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = newEmployeeRole.value == UserRole.ADMIN, onClick = { newEmployeeRole.value = UserRole.ADMIN })
                Text("Директор / админ")
            }
        } else {
            // For non-owners the role is set to EMPLOYEE on each composition, so the request built
            // in the non-owner branch below takes EMPLOYEE from this state.
            newEmployeeRole.value = UserRole.EMPLOYEE
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Inputs are read and trimmed at click time, and the trimmed text is what gets sent: "
        // anna " is sent as "anna", and a field holding only spaces fails the blank check.
        Button(onClick = {
            val newEmployeeRoleValue = newEmployeeRole.value
            val newEmployeeLoginValue = newEmployeeLogin.value.trim()
            val newEmployeePasswordValue = newEmployeePassword.value.trim()
            val newEmployeeNameValue = newEmployeeName.value.trim()
            if (newEmployeeLoginValue.isBlank() || newEmployeePasswordValue.isBlank() || newEmployeeNameValue.isBlank()) {
                message.value = "Введите имя, логин и пароль сотрудника"
                return@Button
            }
            if (isOwner) {
                val selectedStoreValue = selectedStore.value
                // Only the EMPLOYEE role needs a store, so an ADMIN request from an owner can go
                // out with storeName null.
                if (newEmployeeRoleValue == UserRole.EMPLOYEE && selectedStoreValue == null) {
                    message.value = "Для мастера нужно выбрать точку"
                    return@Button
                }
                // Counts every EMPLOYEE in employees against the maxCount of the first EMPLOYEE
                // entry in roleLimits, with no per-store split. For example, with maxCount 3,
                // three existing masters give 3 >= 3 and are blocked, while two pass. If
                // roleLimits has no EMPLOYEE entry, there is no cap.
                val employeeCount = employees.count { it.role == UserRole.EMPLOYEE }
                val maxEmployeesValue = roleLimits.firstOrNull { it.role == UserRole.EMPLOYEE }?.maxCount
                if (newEmployeeRoleValue == UserRole.EMPLOYEE && maxEmployeesValue != null && employeeCount >= maxEmployeesValue) {
                    message.value = "Лимит мастеров достигнут. Добавьте точку, чтобы увеличить лимит."
                    return@Button
                }
                // The same rule applies to ADMIN: the first ADMIN limit caps the number of ADMIN
                // entries in employees, and a missing limit means no cap.
                val adminCount = employees.count { it.role == UserRole.ADMIN }
                val maxAdminsValue = roleLimits.firstOrNull { it.role == UserRole.ADMIN }?.maxCount
                if (newEmployeeRoleValue == UserRole.ADMIN && maxAdminsValue != null && adminCount >= maxAdminsValue) {
                    message.value = "Лимит директоров достигнут."
                    return@Button
                }
                onAddEmployee(
                    NewEmployeeRequest(
                        name = newEmployeeNameValue,
                        login = newEmployeeLoginValue,
                        password = newEmployeePasswordValue,
                        role = newEmployeeRoleValue,
                        storeName = selectedStoreValue?.name
                    )
                )
            } else {
                // Non-owners ignore selectedStore entirely; the request always uses the storeName
                // parameter, and a null value there blocks the add.
                if (storeName == null) {
                    message.value = "Директор не привязан к точке"
                    return@Button
                }
                onAddEmployee(
                    NewEmployeeRequest(
                        name = newEmployeeNameValue,
                        login = newEmployeeLoginValue,
                        password = newEmployeePasswordValue,
                        role = newEmployeeRoleValue,
                        storeName = storeName
                    )
                )
            }
        }, modifier = Modifier.fillMaxWidth()) {
            Text("Добавить сотрудника")
        }
    }
}
