/*
 * Turns admin button presses into calls on callbacks supplied by the caller, each aimed at the
 * store held in selectedStore, and then writes a status line into the shared message state. The
 * plan handlers grant a fixed number of license days and also add cuts. The cut handlers only add
 * cuts. Manual activation reads a days field that onLicenseDaysChanged filters on every edit.
 * employeeCard shows one employee and adds block and delete buttons only when canManageEmployee
 * allows; both buttons report through the same message state.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is one part of the admin screens' top-level functions. It holds the
// handlers for the license activation and cut purchase buttons, the manual license
// entry, and the employee card with its block and delete actions.
// Members used here and declared elsewhere:
//   fun selectedStoreValue(selectedStore: MutableState<String>): String
//   fun setMessage(message: MutableState<String>, text: String)
//   fun licenseDaysValue(licenseDaysText: MutableState<String>): String
//   fun setLicenseDays(licenseDaysText: MutableState<String>, value: String)
//   fun canManageEmployee(isOwner: Boolean, isAdmin: Boolean, storeName: String, employee: EmployeeAccount): Boolean
//   fun onlyDigits(value: String): String
//   @Composable fun RowScope.EmployeeBlockedLabel(employee: EmployeeAccount)
//   @Composable fun RowScope.deleteButtonLabel()
//   fun deleteEmployeeAndReport(onDeleteEmployee: (String) -> Unit, employee: EmployeeAccount, message: MutableState<String>)

fun activateOneMonth(onActivateLicense: (String, Int) -> Unit, onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    // The license callback runs first, then the cuts callback. Each call reads selectedStoreValue
    // again instead of caching it. The callbacks return Unit, so the message is set whatever they
    // did.
    onActivateLicense(selectedStoreValue(selectedStore), 30)
    onAddCuts(selectedStoreValue(selectedStore), 50)
    setMessage(message, "\u041e\u043f\u043b\u0430\u0447\u0435\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 1 \u043c\u0435\u0441\u044f\u0446: 3000\u20bd. \u041d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u043e 50 \u0440\u0435\u0437\u043e\u0432.")
}

/**
 * Same order as activateOneMonth, but with 180 days and still 50 cuts.
 */
fun activateSixMonths(onActivateLicense: (String, Int) -> Unit, onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    onActivateLicense(selectedStoreValue(selectedStore), 180)
    onAddCuts(selectedStoreValue(selectedStore), 50)
    setMessage(message, "\u041e\u043f\u043b\u0430\u0447\u0435\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 6 \u043c\u0435\u0441\u044f\u0446\u0435\u0432: 15000\u20bd. \u0411\u043e\u043d\u0443\u0441 +50 \u0440\u0435\u0437\u043e\u0432. \u0412\u044b\u0433\u043e\u0434\u0430 16%.")
}

/**
 * 365 days, with 100 cuts instead of the 50 that the two shorter plans add.
 */
fun activateOneYear(onActivateLicense: (String, Int) -> Unit, onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    onActivateLicense(selectedStoreValue(selectedStore), 365)
    onAddCuts(selectedStoreValue(selectedStore), 100)
    setMessage(message, "\u041e\u043f\u043b\u0430\u0447\u0435\u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 1 \u0433\u043e\u0434: 28800\u20bd. \u0411\u043e\u043d\u0443\u0441 +100 \u0440\u0435\u0437\u043e\u0432. \u0412\u044b\u0433\u043e\u0434\u0430 20%.")
}

/**
 * This and the next two handlers only call onAddCuts, so the store's license days stay as they
 * were. They differ only in the amount passed (50, 100 or 200) and in the message.
 */
fun addCuts50(onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    onAddCuts(selectedStoreValue(selectedStore), 50)
    setMessage(message, "\u0414\u043e\u043a\u0443\u043f\u0438\u0442\u044c \u0440\u0435\u0437\u044b: 50 \u0440\u0435\u0437\u043e\u0432 \u0437\u0430 4000\u20bd (80\u20bd/\u0440\u0435\u0437)")
}

fun addCuts100(onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    onAddCuts(selectedStoreValue(selectedStore), 100)
    setMessage(message, "\u0414\u043e\u043a\u0443\u043f\u0438\u0442\u044c \u0440\u0435\u0437\u044b: 100 \u0440\u0435\u0437\u043e\u0432 \u0437\u0430 7200\u20bd (72\u20bd/\u0440\u0435\u0437). \u0412\u044b\u0433\u043e\u0434\u0430 10%.")
}

fun addCuts200(onAddCuts: (String, Int) -> Unit, selectedStore: MutableState<String>, message: MutableState<String>) {
    onAddCuts(selectedStoreValue(selectedStore), 200)
    setMessage(message, "\u0414\u043e\u043a\u0443\u043f\u0438\u0442\u044c \u0440\u0435\u0437\u044b: 200 \u0440\u0435\u0437\u043e\u0432 \u0437\u0430 12800\u20bd (64\u20bd/\u0440\u0435\u0437). \u0412\u044b\u0433\u043e\u0434\u0430 20%.")
}

fun onLicenseDaysChanged(licenseDaysText: MutableState<String>, it: String) {
    // Each keystroke goes through onlyDigits before it is stored, so activateManually parses
    // filtered text. An empty field is still possible.
    setLicenseDays(licenseDaysText, onlyDigits(it))
}

fun activateManually(onActivateLicense: (String, Int) -> Unit, licenseDaysText: MutableState<String>, selectedStore: MutableState<String>, message: MutableState<String>) {
    // Any text that toIntOrNull rejects falls back to 30 days. An empty field gives null and so
    // 30. "99999999999" is larger than Int.MAX_VALUE (2147483647), gives null and so 30. "0"
    // parses and passes 0 days through.
    val days = licenseDaysValue(licenseDaysText).toIntOrNull() ?: 30
    onActivateLicense(selectedStoreValue(selectedStore), days)
    // The message shows the resolved days value, so after a fallback it shows 30 and not the raw
    // field text.
    setMessage(message, "\u0420\u0443\u0447\u043d\u0430\u044f \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044f \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u0434\u043b\u044f ${selectedStoreValue(selectedStore)} \u043d\u0430 $days \u0434\u043d\u0435\u0439")
}

@Composable
fun ColumnScope.employeeCard(
    employee: EmployeeAccount,
    isOwner: Boolean,
    isAdmin: Boolean,
    storeName: String,
    onToggleEmployeeBlock: (String) -> Unit,
    onDeleteEmployee: (String) -> Unit,
    message: MutableState<String>,
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text("${employee.employeeName} / ${roleText(employee.role)}", fontSize = 18.sp)
        Text("\u0413\u043e\u0440\u043e\u0434: ${employee.storeName} | \u041b\u043e\u0433\u0438\u043d: ${employee.login}", fontSize = 15.sp)
        // The status line is chosen only from employee.blocked, so it updates when the card
        // recomposes with a changed employee.
        Text(
            if (employee.blocked) "\u0421\u0442\u0430\u0442\u0443\u0441: \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d" else "\u0421\u0442\u0430\u0442\u0443\u0441: \u0430\u043a\u0442\u0438\u0432\u0435\u043d",
            fontSize = 15.sp,
        )
        // Without management rights the card stays read-only: no spacer and no buttons are
        // emitted.
        if (canManageEmployee(isOwner, isAdmin, storeName, employee)) {
            Spacer(Modifier.height(8.dp))
            // Both buttons use weight(1f), so they split the row's width equally, with the 8.dp
            // gap between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = {
                        onToggleEmployeeBlock(employee.login)
                        setMessage(message, if (employee.blocked) "\u0423\u0447\u0451\u0442\u043a\u0430 \u0440\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u0430: ${employee.employeeName}" else "\u0423\u0447\u0451\u0442\u043a\u0430 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u0430: ${employee.employeeName}")
                    },
                    modifier = Modifier.weight(1f),
                ) { EmployeeBlockedLabel(employee) }
                // Deleting and setting its message are both left to deleteEmployeeAndReport, which
                // receives the same message state as the toggle button.
                OutlinedButton(
                    onClick = {
                        deleteEmployeeAndReport(onDeleteEmployee, employee, message)
                    },
                    modifier = Modifier.weight(1f),
                ) { deleteButtonLabel() }
            }
        }
    }
}
