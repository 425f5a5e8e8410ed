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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Root of the app: sign-in, then the main menu of the signed-in employee's store.
 */
@Composable
fun SolraRiaApp() {
    val context = LocalContext.current
    var employee by remember { mutableStateOf<EmployeeAccount?>(null) }
    var storeName by remember { mutableStateOf(loadStoreName(context)) }
    var stores by remember { mutableStateOf(loadStoreAccounts(context)) }
    var offlineReserve by remember { mutableStateOf(loadOfflineReserve(context)) }
    var licenses by remember { mutableStateOf(loadStoreLicenses(context)) }
    var message by remember { mutableStateOf("") }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = KsGold,
            onPrimary = Color.Black,
            background = Color(0xFF121212),
            onBackground = KsText,
            surface = Color(0xFF1E1E1E),
            onSurface = KsText
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val signedIn = employee
            if (signedIn == null) {
                LoginScreen(message) { login, password ->
                    val found = findAccountForSignIn(login.trim(), password, loadEmployeeAccounts(context), offlineReserve)
                    when {
                        login.isBlank() || password.isBlank() -> message = "Введите логин и пароль"
                        found == null -> message = "Неверный логин или пароль"
                        found.blocked -> message = "Учётная запись заблокирована"
                        else -> {
                            // The trial starts at a store's first sign-in. An inactive licence keeps
                            // the store's staff out; the owner still gets in to extend it.
                            val (updated, license) = ensureTrialLicense(licenses, found.storeName)
                            licenses = updated
                            saveStoreLicenses(context, updated)
                            if (found.role != UserRole.OWNER && !isLicenseActive(license)) {
                                message = licenseStatusText(license)
                            } else {
                                storeName = found.storeName
                                saveStoreAccounts(context, stores, found.storeName)
                                message = ""
                                employee = found
                            }
                        }
                    }
                }
            } else {
                MainMenu(
                    employee = signedIn,
                    storeName = storeName,
                    cutsLeft = getCutsForStore(stores, storeName),
                    offlineReserve = offlineReserve,
                    license = getStoreLicense(licenses, storeName),
                    onLogout = { employee = null }
                )
            }
        }
    }
}

/**
 * An employee account by login, a store's own login, or the admin account, whose password matches.
 * Admins type the city emergency password while their store's offline reserve is in use.
 */
private fun findAccountForSignIn(
    login: String,
    password: String,
    employees: List<EmployeeAccount>,
    reserve: List<OfflineReserveItem>
): EmployeeAccount? {
    employees.firstOrNull { it.login == login }?.let { account ->
        return account.takeIf { passwordForEmployeeLogin(it, reserve) == password }
    }
    storeUsers.firstOrNull { it.login == login }?.let { user ->
        return if (passwordForStoreLogin(user, reserve) == password) {
            EmployeeAccount(user.city, user.login, user.password, "Точка ${user.city}", UserRole.EMPLOYEE)
        } else null
    }
    if (login == adminAccount.login && password == adminAccount.password) {
        return defaultEmployeeAccounts.first { it.role == UserRole.OWNER }.copy(login = login, password = password, employeeName = "Администратор")
    }
    return null
}

@Composable
private fun LoginScreen(message: String, onLogin: (String, String) -> Unit) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("SolraRia", color = KsGold, fontSize = 32.sp)
        Text("Вход сотрудника", color = KsMuted, fontSize = 16.sp)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(Modifier.height(12.dp))
        Button(onClick = { onLogin(login, password) }, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = KsText, fontSize = 16.sp)
        }
    }
}

@Composable
private fun MainMenu(
    employee: EmployeeAccount,
    storeName: String,
    cutsLeft: Int,
    offlineReserve: List<OfflineReserveItem>,
    license: StoreLicenseItem?,
    onLogout: () -> Unit
) {
    val workOpen = isLicenseActive(license)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, visibleCutsWithOfflineReserve(cutsLeft, offlineReserve, storeName))
        Text("${employee.employeeName} · ${roleText(employee.role)}", color = KsText, fontSize = 16.sp)
        Text(offlineReserveInfoText(cutsLeft, offlineReserve, storeName), color = KsMuted, fontSize = 14.sp)
        Text("Подписка: ${licenseStatusText(license)}", color = KsMuted, fontSize = 14.sp)
        if (shouldShowSubscriptionReminder(license)) {
            Text("Подписка заканчивается через ${daysUntilLicenseEnd(license)} дн. Продлите её у владельца.", color = KsGold, fontSize = 14.sp)
        }
        if (!workOpen) {
            Text("Работа точки закрыта: ${licenseStatusText(license)}", color = KsGold, fontSize = 16.sp)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
    }
}
