package com.solraria.app

import androidx.compose.runtime.MutableState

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
    // Only an owner may pick the store and role; anyone else always adds a plain employee to their
    // own store.
    val storeForNewEmployee = if (isOwner) readSelectedStore(selectedStore) else storeName
    val roleForNewEmployee = if (isOwner) readNewEmployeeRole(newEmployeeRole) else UserRole.EMPLOYEE
    // Input is trimmed first, so a field of only spaces counts as empty and stored values carry no
    // edge spaces.
    val login = readNewEmployeeLogin(newEmployeeLogin).trim()
    val password = readNewEmployeePassword(newEmployeePassword).trim()
    val name = readNewEmployeeName(newEmployeeName).trim()
    if (name.isNotBlank() && login.isNotBlank() && password.isNotBlank()) {
        // Logins must be unique across the whole list given here, not just the chosen store; the
        // match is exact and case-sensitive.
        if (employees.any { it.login == login }) {
            setMessage(message, "Такой логин уже существует")
        } else if (roleForNewEmployee == UserRole.ADMIN && !isOwner) {
            setMessage(message, "Добавить директора может только владелец")
        } else if (!canAddRoleToStore(employees, roleLimits, storeForNewEmployee, roleForNewEmployee)) {
            // The message lists both caps for the target store, not only the one for the chosen
            // role.
            val limit = getRoleLimit(roleLimits, storeForNewEmployee)
            setMessage(
                message,
                "Лимит ролей для $storeForNewEmployee: директор ${limit.adminLimit}, мастера ${limit.employeeLimit}"
            )
        } else {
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
            setMessage(message, "Сотрудник добавлен: $name / ${roleText(roleForNewEmployee)}")
            // The form clears only after a successful add; the selected store stays, so several
            // people can be added to one store in a row.
            setNewEmployeeLogin(newEmployeeLogin, "")
            setNewEmployeePassword(newEmployeePassword, "")
            setNewEmployeeName(newEmployeeName, "")
            setNewEmployeeRole(newEmployeeRole, UserRole.EMPLOYEE)
        }
    } else {
        setMessage(message, "Заполни имя, логин и пароль")
    }
}
