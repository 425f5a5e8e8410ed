/*
 * Builds a scrolling admin panel whose sections depend on the caller's role. An owner gets every
 * store, reserve alerts, cut buttons and the city, role-limit and license cards, while any other
 * role is limited to its own store. AdminScreen holds the form text, the selected store and one
 * status message as remembered state. It passes the MutableState objects themselves to child
 * cards, so those cards read and write the same values. The screen applies no data changes itself;
 * it forwards them to the callback parameters and redraws from the lists passed back in.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AdminScreen(
    storeName: String,
    cutsLeft: Int,
    stores: List<StoreAccount>,
    offlineReserve: List<OfflineReserveItem>,
    licenses: List<StoreLicenseItem>,
    employees: List<EmployeeAccount>,
    currentRole: UserRole,
    roleLimits: List<StoreRoleLimit>,
    onBackClick: () -> Unit,
    onSelectStore: (String) -> Unit,
    onAddCuts: (String, Int) -> Unit,
    onSetCuts: (String, Int) -> Unit,
    onToggleEmployeeBlock: (String) -> Unit,
    onDeleteEmployee: (String) -> Unit,
    onAddEmployee: (EmployeeAccount) -> Unit,
    onAddStore: (String) -> Unit,
    onDeleteStore: (String) -> Unit,
    onUpdateRoleLimit: (StoreRoleLimit) -> Unit,
    onActivateLicense: (String, Int) -> Unit,
    onBlockLicense: (String, Boolean) -> Unit
) {
    // Keyed on storeName, so when the caller switches the active store the selection resets to it.
    // While storeName is unchanged, the selection survives recomposition, and child cards holding
    // selectedStoreState can change it.
    val selectedStoreState = remember(storeName) { mutableStateOf(storeName) }
    var selectedStore by selectedStoreState
    // Input for both cut buttons. It is cleared only after a successful add or set, so a rejected
    // value stays for editing.
    var cutsAmountText by remember { mutableStateOf("") }
    // One message slot shared by this screen and every child card. Whichever action wrote last is
    // what appears at the bottom.
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    val newEmployeeLogin = remember { mutableStateOf("") }
    val newEmployeePassword = remember { mutableStateOf("") }
    val newEmployeeName = remember { mutableStateOf("") }
    val newEmployeeRole = remember { mutableStateOf(UserRole.EMPLOYEE) }

    val newCityText = remember { mutableStateOf("") }

    // Initial "1" and "3" show only until the LaunchedEffect below replaces them with the selected
    // store's stored limits.
    val adminLimitTextState = remember { mutableStateOf("1") }
    var adminLimitText by adminLimitTextState
    val employeeLimitTextState = remember { mutableStateOf("3") }
    var employeeLimitText by employeeLimitTextState

    val licenseDaysText = remember { mutableStateOf("30") }

    val scrollState = rememberScrollState()
    // A role that is neither OWNER nor ADMIN leaves both flags false, which disables the cut
    // buttons and hides the owner-only cards.
    val isOwner = currentRole == UserRole.OWNER
    val isAdmin = currentRole == UserRole.ADMIN

    // Fallback store list when none are loaded yet
    val visibleStores = stores.ifEmpty {
        // Placeholder stores with 100 each, so the store and reserve sections have rows before
        // real data arrives.
        listOf(
            StoreAccount("Томск", 100),
            StoreAccount("Иркутск", 100),
            StoreAccount("Ульяновск", 100),
            StoreAccount("Новосибирск", 100)
        )
    }

    val allowedStores = if (isOwner) {
        visibleStores
    } else {
        // A non-owner gets only the row whose name equals storeName. If that name is not in
        // visibleStores, the store section is empty.
        visibleStores.filter { it.name == storeName }
    }

    // Built from visibleStores rather than allowedStores, and shown only to owners. A store is
    // included when its reserve has any use (used > 0) or is locked. For example, used 0 and
    // unlocked is skipped, while used 2 is listed as a store-reserve pair.
    val reserveAlerts = visibleStores
        .mapNotNull { store ->
            val reserve = getOfflineReserveItem(offlineReserve, store.name)
            if (reserve.used > 0 || reserve.locked) {
                store to reserve
            } else {
                null
            }
        }

    // Runs on first composition and again whenever the selection changes. It overwrites any
    // unsaved text in the limit fields with the selected store's values. A change in roleLimits
    // alone does not restart it.
    LaunchedEffect(selectedStore) {
        val limit = getRoleLimit(roleLimits, selectedStore)
        adminLimitText = limit.adminLimit.toString()
        employeeLimitText = limit.employeeLimit.toString()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shows the active storeName, not the selected store, so this header stays put while the
        // owner browses other stores.
        StoreInfo(
            storeName = storeName,
            cutsLeft = cutsLeft
        )

        TextButton(
            onClick = onBackClick,
            modifier = Modifier.align(Alignment.Start)
        ) {
            Text("Назад")
        }

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = if (isOwner) "Панель владельца" else "Панель директора точки",
            fontSize = 28.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Роль: ${roleText(currentRole)}",
            fontSize = 16.sp
        )

        Spacer(modifier = Modifier.height(16.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            // Also uses storeName and cutsLeft, the caller's active store, independent of the
            // selection.
            ActiveStoreCardContent(storeName, cutsLeft)
        }

        Spacer(modifier = Modifier.height(18.dp))

        if (isOwner) {
            Card(modifier = Modifier.fillMaxWidth()) {
                ReserveStatusContent(reserveAlerts)
            }

            Spacer(modifier = Modifier.height(18.dp))
        }

        Text(
            modifier = Modifier.align(Alignment.Start),
            text = "Магазины и роли",
            fontSize = 22.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        allowedStores.forEach { store ->
            val reserve = getOfflineReserveItem(offlineReserve, store.name)

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            ) {
                // Passes the selection and message states rather than values, so a click inside a
                // store card can move the selection used by the cut buttons, limit card and
                // employee list.
                StoreCard(
                    store = store,
                    selectedStore = selectedStoreState,
                    employees = employees,
                    roleLimits = roleLimits,
                    reserve = reserve,
                    isOwner = isOwner,
                    onSelectStore = onSelectStore,
                    onDeleteStore = onDeleteStore,
                    message = messageState
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Non-digits are stripped on each keystroke, so the text holds only digits or is empty. A
        // minus sign cannot be typed.
        OutlinedTextField(
            value = cutsAmountText,
            onValueChange = { input ->
                cutsAmountText = input.filter { it.isDigit() }
            },
            label = { Text("Количество резов") },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(10.dp))

        Button(
            onClick = {
                val value = cutsAmountText.toIntOrNull()

                if (value == null || value <= 0) {
                    message = "Введите положительное количество"
                } else {
                    // Applies to selectedStore, which may differ from the caller's active
                    // storeName.
                    onAddCuts(selectedStore, value)
                    message = "Добавлено"
                    cutsAmountText = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isOwner
        ) {
            Text("Добавить")
        }

        Spacer(modifier = Modifier.height(10.dp))

        Button(
            onClick = {
                val value = cutsAmountText.toIntOrNull()

                if (value == null || value < 0) {
                    message = "Введите количество 0 или больше"
                } else {
                    onSetCuts(selectedStore, value)
                    message = "Установлено"
                    cutsAmountText = ""
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isOwner
        ) {
            Text("Установить")
        }

        Spacer(modifier = Modifier.height(18.dp))

        if (isOwner) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Receives the selection and message states, so adding a city can update both.
                AddCityCardContent(
                    onAddStore = onAddStore,
                    selectedStore = selectedStoreState,
                    newCityText = newCityText,
                    message = messageState
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            Card(modifier = Modifier.fillMaxWidth()) {
                RoleLimitsCardContent(
                    onUpdateRoleLimit = { store, adminLimit, employeeLimit ->
                        onUpdateRoleLimit(StoreRoleLimit(store, adminLimit, employeeLimit))
                    },
                    selectedStore = selectedStoreState,
                    adminLimitText = adminLimitTextState,
                    employeeLimitText = employeeLimitTextState,
                    message = messageState
                )
            }

            Spacer(modifier = Modifier.height(18.dp))
        }

        if (isOwner) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Gets onAddCuts too, so cuts can change from this card as well as from the
                // buttons above.
                LicenseAndCutsContent(
                    licenses = licenses,
                    onActivateLicense = onActivateLicense,
                    onBlockLicense = onBlockLicense,
                    selectedStore = selectedStoreState,
                    onAddCuts = onAddCuts,
                    message = messageState,
                    licenseDaysText = licenseDaysText
                )
            }

            Spacer(modifier = Modifier.height(18.dp))
        }

        Text(
            modifier = Modifier.align(Alignment.Start),
            text = "Сотрудники",
            fontSize = 22.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Owner sees everyone in the selected store; a director sees only plain employees of their own store
        val filteredEmployees = employees.filter { employee ->
            if (isOwner) {
                // The owner's list follows the selected store, so picking another store card
                // changes whose employees appear.
                employee.storeName == selectedStore
            } else {
                // A director's list is fixed to storeName and excludes other admins and owners,
                // regardless of the selection.
                employee.storeName == storeName && employee.role == UserRole.EMPLOYEE
            }
        }

        filteredEmployees.forEach { employee ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            ) {
                // Receives both role flags and the caller's storeName; block and delete requests
                // go out only through the two callbacks.
                employeeCard(
                    employee = employee,
                    isOwner = isOwner,
                    isAdmin = isAdmin,
                    storeName = storeName,
                    onToggleEmployeeBlock = onToggleEmployeeBlock,
                    onDeleteEmployee = onDeleteEmployee,
                    message = messageState
                )
            }
        }

        Spacer(modifier = Modifier.height(18.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            // The new-employee fields live in AdminScreen's remembered state. The card reads and
            // edits these holders, and the typed values persist across recompositions of this
            // screen.
            newEmployeeCardContent(
                isOwner = isOwner,
                storeName = storeName,
                employees = employees,
                roleLimits = roleLimits,
                onAddEmployee = onAddEmployee,
                selectedStore = selectedStoreState,
                newEmployeeRole = newEmployeeRole,
                newEmployeeLogin = newEmployeeLogin,
                newEmployeePassword = newEmployeePassword,
                newEmployeeName = newEmployeeName,
                message = messageState
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // An empty message hides the line entirely; any non-empty text from any section stays
        // until another action replaces it.
        if (message.isNotEmpty()) {
            Text(
                text = message,
                fontSize = 16.sp
            )
        }
    }
}
