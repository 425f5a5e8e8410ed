/*
 * Helpers for store admin screens: a digit filter for input, a per-city role tally against
 * configured limits, a check on who may edit an employee, and a card body for the active store.
 * roleCountText and canManageEmployee both match an employee to a store by exact, case-sensitive
 * storeName equality.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Char.isDigit also accepts non-ASCII digits; "+7 (900)" becomes "7900".
 */
fun onlyDigits(value: String): String {
    return value.filter { it.isDigit() }
}

fun roleCountText(
    employees: List<EmployeeAccount>,
    roleLimits: List<StoreRoleLimit>,
    city: String
): String {
    // Each role is counted in its own pass over the list.
    val adminCount = employees.count { it.storeName == city && it.role == UserRole.ADMIN }
    val employeeCount = employees.count { it.storeName == city && it.role == UserRole.EMPLOYEE }
    val ownerCount = employees.count { it.storeName == city && it.role == UserRole.OWNER }
    val roleLimit = getRoleLimit(roleLimits, city)
    // Owners are shown as a bare count, with no limit beside them.
    return "Роли: директор $adminCount/${roleLimit.adminLimit}, " +
        "мастера $employeeCount/${roleLimit.employeeLimit}, владелец $ownerCount"
}

fun canManageEmployee(
    isOwner: Boolean,
    isAdmin: Boolean,
    storeName: String,
    employee: EmployeeAccount
): Boolean {
    // Because && binds tighter than ||, an owner may manage anyone, but an admin may manage only
    // EMPLOYEE accounts in the same store, never other admins or owners.
    return isOwner ||
        isAdmin &&
            employee.storeName == storeName &&
            employee.role == UserRole.EMPLOYEE
}

@Composable
fun ColumnScope.ActiveStoreCardContent(storeName: String, cutsLeft: Int) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Активная точка: $storeName",
            fontSize = 18.sp
        )
        Text(
            text = "Остаток резов: $cutsLeft",
            fontSize = 18.sp
        )
    }
}
