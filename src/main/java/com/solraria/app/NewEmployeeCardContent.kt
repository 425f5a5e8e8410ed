/*
 * Builds a Compose form for adding an employee account and checks the entry before handing it to
 * the caller. All form values live in MutableState holders passed in from outside, so the caller
 * owns them and they persist across recompositions. Field edits and radio clicks go through small
 * handlers to one-line setters. The button runs onAddEmployeeClick, which reads the state, checks
 * it in a fixed order, reports the outcome in the message state and, on success, calls
 * onAddEmployee and resets the form.
 */
package com.solraria.app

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
 * Change handlers store the raw text as typed. Trimming happens only on the add click, so spaces
 * the user types stay visible in the field.
 */
private fun onNewEmployeeNameChanged(
    newEmployeeName: MutableState<String>,
    it: String
) {
    setNewEmployeeName(newEmployeeName, it)
}

private fun onNewEmployeeLoginChanged(
    newEmployeeLogin: MutableState<String>,
    it: String
) {
    setNewEmployeeLogin(newEmployeeLogin, it)
}

private fun onNewEmployeePasswordChanged(
    newEmployeePassword: MutableState<String>,
    it: String
) {
    setNewEmployeePassword(newEmployeePassword, it)
}

/**
 * These role handlers are reachable only for the owner, because the radio rows that call them are
 * drawn only when isOwner is true.
 */
private fun onNewEmployeeRoleEmployeeSelected(newEmployeeRole: MutableState<UserRole>) {
    setNewEmployeeRole(newEmployeeRole, UserRole.EMPLOYEE)
}

private fun onNewEmployeeRoleAdminSelected(newEmployeeRole: MutableState<UserRole>) {
    setNewEmployeeRole(newEmployeeRole, UserRole.ADMIN)
}

private fun onAddEmployeeClick(
    isOwner: Boolean,
    storeName: String,
    employees: List<EmployeeAccount>,
    roleLimits: List<StoreRoleLimit>,
    onAddEmployee: (EmployeeAccount) -> Unit,
    selectedStore: MutableState<String>,
    newEmployeeRole: MutableState<UserRole>,
    newEmployeeLogin: MutableState<String>,
    newEmployeePassword: MutableState<String>,
    newEmployeeName: MutableState<String>,
    message: MutableState<String>
) {
    // For a non-owner, the selected store and chosen role are ignored. The account goes to
    // storeName with role EMPLOYEE, whatever the state holders contain.
    val storeForNewEmployee = if (isOwner) readSelectedStore(selectedStore) else storeName
    val roleForNewEmployee = if (isOwner) readNewEmployeeRole(newEmployeeRole) else UserRole.EMPLOYEE
    // Values are trimmed before the blank check, so input of only spaces counts as empty, and "
    // anna " is stored and matched as "anna".
    val login = readNewEmployeeLogin(newEmployeeLogin).trim()
    val password = readNewEmployeePassword(newEmployeePassword).trim()
    val name = readNewEmployeeName(newEmployeeName).trim()
    if (name.isNotBlank() && login.isNotBlank() && password.isNotBlank()) {
        // The duplicate check compares the trimmed login exactly and case-sensitively against
        // every account in employees, across all stores. The first failing check sets the message,
        // and nothing is added.
        if (employees.any { it.login == login }) {
            setMessage(message, "Такой логин уже существует")
        } else if (roleForNewEmployee == UserRole.ADMIN && !isOwner) {
            setMessage(message, "Добавить директора может только владелец")
        } else if (!canAddRoleToStore(employees, roleLimits, storeForNewEmployee, roleForNewEmployee)) {
            // The message reports both limits for the target store, taken from getRoleLimit,
            // whichever role actually hit its limit.
            val limit = getRoleLimit(roleLimits, storeForNewEmployee)
            setMessage(
                message,
                "Лимит ролей для $storeForNewEmployee: директор ${limit.adminLimit}, мастера ${limit.employeeLimit}"
            )
        } else {
            // The account is built positionally: store, login, password, name, role, then a false
            // flag.
            onAddEmployee(
                EmployeeAccount(
                    storeForNewEmployee,
                    login,
                    password,
                    name,
                    roleForNewEmployee,
                    false
                )
            )
            // The message is set only after onAddEmployee returns. Then login, password and name
            // are cleared and the role goes back to EMPLOYEE, while selectedStore is kept, so the
            // next entry targets the same store.
            setMessage(message, "Сотрудник добавлен: $name / ${roleText(roleForNewEmployee)}")
            setNewEmployeeLogin(newEmployeeLogin, "")
            setNewEmployeePassword(newEmployeePassword, "")
            setNewEmployeeName(newEmployeeName, "")
            setNewEmployeeRole(newEmployeeRole, UserRole.EMPLOYEE)
        }
    } else {
        setMessage(message, "Заполни имя, логин и пароль")
    }
}

/**
 * All reads and writes of form state go through these accessors, so each handler touches only the
 * holder it is given.
 */
private fun readSelectedStore(selectedStore: MutableState<String>): String = selectedStore.value
private fun readNewEmployeeRole(state: MutableState<UserRole>): UserRole = state.value
private fun setNewEmployeeRole(state: MutableState<UserRole>, value: UserRole) { state.value = value }
private fun readNewEmployeeLogin(state: MutableState<String>): String = state.value
private fun setNewEmployeeLogin(state: MutableState<String>, value: String) { state.value = value }
private fun readNewEmployeePassword(state: MutableState<String>): String = state.value
private fun setNewEmployeePassword(state: MutableState<String>, value: String) { state.value = value }
private fun readNewEmployeeName(state: MutableState<String>): String = state.value
private fun setNewEmployeeName(state: MutableState<String>, value: String) { state.value = value }

// Content of the card that adds an employee, wired to the handlers above. Only the owner picks the
// role; the store is the selected one for the owner and the director's own store otherwise.
@Composable
fun ColumnScope.newEmployeeCardContent(
    isOwner: Boolean,
    storeName: String,
    employees: List<EmployeeAccount>,
    roleLimits: List<StoreRoleLimit>,
    onAddEmployee: (EmployeeAccount) -> Unit,
    selectedStore: MutableState<String>,
    newEmployeeRole: MutableState<UserRole>,
    newEmployeeLogin: MutableState<String>,
    newEmployeePassword: MutableState<String>,
    newEmployeeName: MutableState<String>,
    message: MutableState<String>
) {
    // The store label uses the same isOwner choice as onAddEmployeeClick, so the store shown is
    // the one the new account will be added to.
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Добавить сотрудника", fontSize = 22.sp)
        Text("Точка: ${if (isOwner) selectedStore.value else storeName}", fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // Each field's value comes from its state holder and is written back through its handler.
        // This keeps the text on screen in step with what the add click later reads.
        OutlinedTextField(newEmployeeName.value, { onNewEmployeeNameChanged(newEmployeeName, it) }, Modifier.fillMaxWidth(), label = { Text("Имя сотрудника") })
        OutlinedTextField(newEmployeeLogin.value, { onNewEmployeeLoginChanged(newEmployeeLogin, it) }, Modifier.fillMaxWidth(), label = { Text("Логин") })
        OutlinedTextField(newEmployeePassword.value, { onNewEmployeePasswordChanged(newEmployeePassword, it) }, Modifier.fillMaxWidth(), label = { Text("Пароль") })
        if (isOwner) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(newEmployeeRole.value == UserRole.EMPLOYEE, { onNewEmployeeRoleEmployeeSelected(newEmployeeRole) })
                Text("Мастер")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(newEmployeeRole.value == UserRole.ADMIN, { onNewEmployeeRoleAdminSelected(newEmployeeRole) })
                Text("Директор / админ")
            }
        }
        Spacer(Modifier.height(8.dp))
        // The click lambda captures the employees and roleLimits lists from the current
        // composition. Duplicate and limit checks use those lists, not any update made by
        // onAddEmployee during the same click.
        Button(
            onClick = {
                onAddEmployeeClick(isOwner, storeName, employees, roleLimits, onAddEmployee, selectedStore, newEmployeeRole, newEmployeeLogin, newEmployeePassword, newEmployeeName, message)
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Добавить сотрудника")
        }
    }
}
