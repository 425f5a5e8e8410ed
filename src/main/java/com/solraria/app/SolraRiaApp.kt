/*
 * Builds the whole app as one root composable that holds every piece of app state and passes it
 * down to the screens as plain values plus callbacks. Sign-in checks the local accounts and the
 * store licence first, then starts a background CRM sign-in, a film-type refresh and a pattern
 * sync. Once someone is signed in, the string in screen picks which screen is drawn. Each screen's
 * callback assigns the held state, calls the matching save function at once and, with a CRM
 * session, also sends the change to the server or queues it in PendingSync. A cut spends the
 * server balance when a session exists, and the local balance and offline reserve otherwise.
 */
package com.solraria.app

import android.hardware.usb.UsbManager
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root of the app: sign-in, then the main menu of the signed-in employee's store.
 */
@Composable
fun SolraRiaApp() {
    // Each state below is remembered, so it keeps its value across recompositions and starts from
    // its loader's result when SolraRiaApp enters composition; a callback that assigns one must
    // also call the matching save function, since only that save reaches what the loader reads
    // next time.
    val context = LocalContext.current
    var employee by remember { mutableStateOf<EmployeeAccount?>(null) }
    var storeName by remember { mutableStateOf(loadStoreName(context)) }
    var stores by remember { mutableStateOf(loadStoreAccounts(context)) }
    var offlineReserve by remember { mutableStateOf(loadOfflineReserve(context)) }
    var licenses by remember { mutableStateOf(loadStoreLicenses(context)) }
    var employees by remember { mutableStateOf(loadEmployeeAccounts(context)) }
    // Role limits are loaded against the stores list as read at this point, so stores added later
    // in the admin panel do not trigger a reload here.
    var roleLimits by remember { mutableStateOf(loadStoreRoleLimits(context, stores)) }
    var cutHistory by remember { mutableStateOf(loadCutHistory(context)) }
    var warranties by remember { mutableStateOf(loadWarranties(context)) }
    var filmStock by remember { mutableStateOf(loadFilmStock(context)) }
    // Patterns downloaded from the pattern server, kept encrypted between runs.
    val onlinePatterns = remember { mutableStateOf(loadOnlinePatterns(context)) }
    // These are held as MutableState objects rather than delegated properties because they are
    // handed to employeeLogin, syncOnlineAndCatalog, CatalogScreen and addWarrantyInBackground,
    // which read or write them directly.
    val onlineSyncMessage = remember { mutableStateOf("") }
    // Unlike the loaded states, the server catalogue starts empty on every run and is filled only
    // by syncOnlineAndCatalog from the menu's sync button.
    val serverCatalog = remember { mutableStateOf<Map<String, Map<String, List<String>>>>(emptyMap()) }
    val selectedBrand = remember { mutableStateOf("") }
    val selectedModel = remember { mutableStateOf("") }
    // Set by the catalogue or import screen just before switching to "pattern" or "skin"; both of
    // those screens dereference it with !!, so they must only be reached through those paths.
    var selectedPattern by remember { mutableStateOf<PatternItem?>(null) }
    // The screen to go back to from "pattern" or "skin": "catalog", "skinCatalog" or "import".
    var patternReturn by remember { mutableStateOf("catalog") }
    // "menu" has no branch of its own in the router; it and any unknown value fall through to
    // MainMenu.
    var screen by remember { mutableStateOf("menu") }
    var message by remember { mutableStateOf("") }
    // The CRM session: signed in together with the local account, kept across restarts.
    val employeeSession = remember { mutableStateOf(EmployeeSessionStorage.load(context)) }
    // Starts at 0 and is filled only by refreshEmployeeSession, a successful sign-in, or a server
    // cut, so a restored session shows 0 cuts until the first refresh returns.
    val serverCutsLeft = remember { mutableStateOf(0) }
    // The loading flag and the error text are written by employeeLogin and read only to build the
    // menu's server line.
    val employeeLoginLoading = remember { mutableStateOf(false) }
    val employeeLoginError = remember { mutableStateOf("") }
    // The password field's text lives here, not inside LoginScreen, so logout can blank it.
    val employeePassword = remember { mutableStateOf("") }
    // Read once at start and re-read after every background send or enqueue, so the menu's pending
    // line follows the queue.
    var pendingCount by remember { mutableStateOf(PendingSync.pendingCount(context)) }
    val scope = rememberCoroutineScope()
    // The plotter chosen in this run; its receiver sees Android's answer to the USB access request.
    var plotterStatus by remember { mutableStateOf("") }
    // Created once per composition of the root; both callbacks write plotterStatus, which
    // PlotterScreen shows.
    val plotterSession = remember {
        UsbPlotterSession(context, context.getSystemService(UsbManager::class.java), { plotterStatus = it }, { plotterStatus = it })
    }
    // Keyed on the remembered session, which never changes, so register runs once on entry and
    // unregister once when the root leaves composition.
    DisposableEffect(plotterSession) {
        plotterSession.register()
        onDispose { plotterSession.unregister() }
    }

    // Runs only on the first composition: a session restored from storage is refreshed so
    // serverCutsLeft reflects the server instead of 0.
    LaunchedEffect(Unit) {
        employeeSession.value?.let { refreshEmployeeSession(context, it.token, employeeSession, serverCutsLeft) }
    }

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
            // Copied into a local val so the else branch and the nested functions can treat the
            // employee as non-null.
            val signedIn = employee
            // A null employee shows the sign-in form. Logout in the menu clears the plotter
            // session, the stored CRM session and the password field, then sets employee to null;
            // screen itself is reset to "menu" only at the next successful sign-in.
            if (signedIn == null) {
                // The login is trimmed for the lookup, and the blank check also catches a login
                // made only of spaces. The password is used as typed. For example, "ivan " with
                // "123" looks up "ivan".
                LoginScreen(message, employeePassword) { login, password ->
                    val found = findAccountForSignIn(login.trim(), password, employees, offlineReserve)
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
                            // Example: an employee of a store whose licence is inactive stays on
                            // this form and sees licenseStatusText; an OWNER with the same licence
                            // goes on to the menu.
                            if (found.role != UserRole.OWNER && !isLicenseActive(license)) {
                                message = licenseStatusText(license)
                            } else {
                                // The active store is set and saved before employee is assigned;
                                // that assignment is what switches the UI to the signed-in branch.
                                storeName = found.storeName
                                saveStoreAccounts(context, stores, found.storeName)
                                message = ""
                                screen = "menu"
                                employee = found
                                employeeLoginError.value = ""
                                // Set before launch so the menu shows "Вход на сервер..." on its
                                // very first frame.
                                employeeLoginLoading.value = true
                                // The steps run in order inside one coroutine of the root's scope.
                                // First the CRM sign-in runs. If it yields a session, its cut
                                // count is copied and the film types are refreshed on the IO
                                // dispatcher. The pattern sync runs whether or not a session was
                                // obtained, and the pending count is re-read last.
                                scope.launch {
                                    // employeeLogin gets the state holders themselves and writes
                                    // the session, the loading flag and the error through them;
                                    // the store name passed is the one of the account just found.
                                    employeeLogin(context, login.trim(), password, employeeLoginLoading, employeeLoginError, employeeSession, employeePassword, found.storeName)
                                    employeeSession.value?.let {
                                        serverCutsLeft.value = it.cutsLeft
                                        withContext(Dispatchers.IO) { refreshFilmTypes(context, it.token, found.storeName) }
                                    }
                                    onlineSyncMessage.value = "Синхронизация лекал..."
                                    // The returned pattern list replaces the in-memory one, and
                                    // the report text becomes the menu's sync message.
                                    val (patterns, report) = runPatternAutoSyncOnceResult(context, found.storeName)
                                    onlinePatterns.value = patterns
                                    onlineSyncMessage.value = report
                                    pendingCount = PendingSync.pendingCount(context)
                                }
                            }
                        }
                    }
                }
            } else {
                // Every change made in the panels is saved at once and written to the audit log.
                fun audit(store: String, action: String) {
                    // Each audit call reads the whole log, appends one item stamped with the
                    // signed-in name and the current time, and writes the list back.
                    saveAuditLog(context, loadAuditLog(context) + AuditLogItem(store, signedIn.employeeName, action, System.currentTimeMillis()))
                }
                val session = employeeSession.value
                // Looked up by the current storeName on every recomposition.
                val localCutsLeft = getCutsForStore(stores, storeName)
                // With a CRM session the balance shown and spent is the server's.
                val cutsLeft = if (session != null) serverCutsLeft.value else localCutsLeft
                // What a cut may spend, and why it may not when nothing is left.
                val cutsAvailable = if (session != null) cutsLeft else visibleCutsWithOfflineReserve(cutsLeft, offlineReserve, storeName)
                val noCutsText = if (session != null) "На сервере у точки нет резов. Нужно начисление владельцем." else offlineReserveInfoText(cutsLeft, offlineReserve, storeName)
                // Without the server a cut spends the store's local balance first, then its offline
                // reserve.
                fun useOneCut(): Boolean {
                    // A null result from useCutOrOfflineReserve means neither the balance nor the
                    // reserve can pay, and the function returns false without changing anything.
                    // Otherwise both new values are assigned and saved. localCutsLeft is the value
                    // captured at this composition.
                    val (left, reserve) = useCutOrOfflineReserve(localCutsLeft, offlineReserve, storeName) ?: return false
                    stores = updateStoreCuts(stores, storeName, left)
                    offlineReserve = reserve
                    saveStoreAccounts(context, stores, storeName)
                    saveOfflineReserve(context, offlineReserve)
                    return true
                }
                // Film is written off here and, with a CRM session, on the server too.
                fun consumeFilm(filmType: String, cells: Int) {
                    // The local stock is changed and saved first. The server call is
                    // fire-and-forget, and unlike cut history nothing is queued in PendingSync
                    // when there is no session.
                    filmStock = consumeFilmCells(filmStock, storeName, filmType, cells)
                    saveFilmStock(context, filmStock)
                    employeeSession.value?.let { scope.launch { useCellsAfterCut(it.token, filmType, cells) } }
                }
                // The server is tried first; if there is no session or the server call returns
                // false, the cut falls back to the local balance and reserve. Example: a session
                // with 0 server cuts and 3 local cuts still cuts, leaving 2 locally.
                suspend fun useServerOrLocalCut(): Boolean {
                    val current = employeeSession.value
                    return (current != null && useCutAndRefreshSession(context, current.token, employeeSession, serverCutsLeft)) || useOneCut()
                }
                // The history also goes to the CRM; what the CRM does not take waits in PendingSync.
                fun addCutHistory(item: CutHistoryItem) {
                    // The history is saved locally before the coroutine starts. The session is
                    // read once, before launch, so a logout while the coroutine runs does not
                    // change where this item goes.
                    cutHistory = cutHistory + item
                    saveCutHistory(context, cutHistory)
                    val current = employeeSession.value
                    scope.launch {
                        if (current != null) saveCutHistory(current.token, item, context) else PendingSync.enqueueCut(context, item)
                        pendingCount = PendingSync.pendingCount(context)
                    }
                }
                // In the admin callbacks every saveStoreAccounts call passes the active storeName,
                // not the city being edited, so the current store stays selected. Adding cuts also
                // resets that city's offline reserve, while setting the balance does not. Deleting
                // a city removes only the StoreAccount, and employees keep their storeName.
                // "reports" renders nothing for a non-owner.
                when (screen) {
                    "admin" -> AdminScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        stores = stores,
                        offlineReserve = offlineReserve,
                        licenses = licenses,
                        employees = employees,
                        currentRole = signedIn.role,
                        roleLimits = roleLimits,
                        onBackClick = { screen = "menu" },
                        onSelectStore = { name ->
                            storeName = name
                            saveStoreAccounts(context, stores, name)
                            audit(name, "Активная точка")
                        },
                        onAddCuts = { name, amount ->
                            // New cuts end the store's offline reserve, as ReserveStatusContent says.
                            stores = addCutsToStore(stores, name, amount)
                            offlineReserve = resetOfflineReserveForStore(offlineReserve, name)
                            saveStoreAccounts(context, stores, storeName)
                            saveOfflineReserve(context, offlineReserve)
                            audit(name, "Начислено резов: $amount")
                        },
                        onSetCuts = { name, amount ->
                            stores = updateStoreCuts(stores, name, amount)
                            saveStoreAccounts(context, stores, storeName)
                            audit(name, "Установлен остаток резов: $amount")
                        },
                        onToggleEmployeeBlock = { login ->
                            employees = employees.map { if (it.login == login) it.copy(blocked = !it.blocked) else it }
                            saveEmployeeAccounts(context, employees)
                            audit(storeName, "Блокировка учётки: $login")
                        },
                        onDeleteEmployee = { login ->
                            employees = employees.filterNot { it.login == login }
                            saveEmployeeAccounts(context, employees)
                            audit(storeName, "Удалена учётка: $login")
                        },
                        onAddEmployee = { account ->
                            employees = employees + account
                            saveEmployeeAccounts(context, employees)
                            audit(account.storeName, "Добавлен сотрудник: ${account.login}")
                        },
                        onAddStore = { city ->
                            stores = stores + StoreAccount(city, 0)
                            saveStoreAccounts(context, stores, storeName)
                            audit(city, "Добавлен город")
                        },
                        onDeleteStore = { city ->
                            stores = stores.filterNot { it.name == city }
                            saveStoreAccounts(context, stores, storeName)
                            audit(city, "Удалён город")
                        },
                        onUpdateRoleLimit = { limit ->
                            roleLimits = updateRoleLimit(roleLimits, limit)
                            saveStoreRoleLimits(context, roleLimits)
                            audit(limit.storeName, "Лимиты ролей: ${limit.adminLimit}/${limit.employeeLimit}")
                        },
                        onActivateLicense = { name, days ->
                            licenses = activateStoreLicense(licenses, name, days)
                            saveStoreLicenses(context, licenses)
                            audit(name, "Подписка активирована на $days дн.")
                        },
                        onBlockLicense = { name, blocked ->
                            licenses = blockStoreLicense(licenses, name, blocked)
                            saveStoreLicenses(context, licenses)
                            audit(name, if (blocked) "Подписка заблокирована" else "Подписка разблокирована")
                        }
                    )
                    "dayStats" -> DayStatsScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        cutHistory = cutHistory.filter { it.storeName == storeName },
                        onBackClick = { screen = "menu" },
                        onAddWarrantyForCut = { cutTime, phone ->
                            val cut = cutHistory.first { it.createdAt == cutTime }
                            cutHistory = cutHistory.map { if (it.createdAt == cutTime) it.copy(warrantyAssigned = true, warrantyPhone = phone.trim()) else it }
                            saveCutHistory(context, cutHistory)
                            val warranty = WarrantyItem(phone.trim(), cut.model, cut.patternName, cut.filmType, System.currentTimeMillis(), false, originalStoreName = storeName)
                            warranties = warranties + warranty
                            saveWarranties(context, warranties)
                            // The CRM registration runs in the background and is queued when not taken.
                            scope.launch {
                                // Here the session is read when the coroutine runs, not when the
                                // warranty is added. The warranty and the history flag are already
                                // saved locally by then. The queued entry records the signed-in
                                // employee's name and the brand selected at that moment.
                                val current = employeeSession.value
                                if (current != null) {
                                    addWarrantyInBackground(current.token, warranty, storeName, context, employeeSession, selectedBrand)
                                } else {
                                    PendingSync.enqueueWarrantyAdd(context, storeName, warranty, signedIn.employeeName, selectedBrand.value)
                                }
                                // Re-read after either branch, so a queued warranty shows up in
                                // the menu's pending count.
                                pendingCount = PendingSync.pendingCount(context)
                            }
                        }
                    )
                    // The same catalogue leads to the pattern screen, or to skin print for "skinCatalog".
                    "catalog", "skinCatalog" -> CatalogScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        onlinePatterns = onlinePatterns.value,
                        serverCatalog = ServerDeviceCatalog(serverCatalog.value),
                        selectedBrand = selectedBrand,
                        selectedModel = selectedModel,
                        onOpenPattern = { selectedPattern = it; patternReturn = screen; screen = if (screen == "catalog") "pattern" else "skin" },
                        onBackClick = { screen = "menu" }
                    )
                    "skin" -> SkinPrintScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        cutsAvailable = cutsAvailable,
                        noCutsText = noCutsText,
                        selectedModel = selectedModel,
                        patterns = getPatternsForModel(selectedModel.value, onlinePatterns.value),
                        firstPatternName = selectedPattern!!.name,
                        onCutUsed = ::useServerOrLocalCut,
                        onAddCutHistory = ::addCutHistory,
                        employeeName = signedIn.employeeName,
                        onBackClick = { screen = patternReturn }
                    )
                    "pattern" -> PatternScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        cutsAvailable = cutsAvailable,
                        noCutsText = noCutsText,
                        model = selectedModel.value,
                        pattern = selectedPattern!!,
                        filmStock = filmStock,
                        onCutUsed = ::useServerOrLocalCut,
                        onConsumeFilm = ::consumeFilm,
                        onAddCutHistory = ::addCutHistory,
                        employeeName = signedIn.employeeName,
                        onBackClick = { screen = patternReturn }
                    )
                    "freeform" -> FreeFormScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        cutsAvailable = cutsAvailable,
                        noCutsText = noCutsText,
                        filmStock = filmStock,
                        employeeName = signedIn.employeeName,
                        onCutUsed = {
                            val current = employeeSession.value
                            (current != null && checkCutsAndRefreshSession(current.token, context, employeeSession, serverCutsLeft)) || useOneCut()
                        },
                        onConsumeFilm = ::consumeFilm,
                        onAddCutHistory = ::addCutHistory,
                        onBackClick = { screen = "menu" }
                    )
                    "import" -> ImportScreen(storeName, cutsLeft, onOpenPattern = {
                        selectedPattern = it
                        selectedModel.value = "Импорт"
                        patternReturn = "import"
                        screen = "pattern"
                    }, onBackClick = { screen = "menu" })
                    "warranty" -> WarrantyScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        token = session?.token.orEmpty(),
                        employeeName = signedIn.employeeName,
                        warranties = warranties,
                        onlinePatterns = onlinePatterns.value,
                        filmStock = filmStock,
                        onWarrantyUsed = { result, usedAt ->
                            warranties = warranties.map {
                                // Every active warranty with the same phone, model and pattern
                                // name is marked used, not just the first. Example: two active
                                // records with one triple both get used = true and the same
                                // usedAt; records that fail isWarrantyActive keep their old
                                // values.
                                if (it.phone == result.phone && it.model == result.model && it.patternName == result.patternName && isWarrantyActive(it)) {
                                    it.copy(used = true, usedAt = usedAt)
                                } else it
                            }
                            saveWarranties(context, warranties)
                        },
                        onConsumeFilm = ::consumeFilm,
                        onAddCutHistory = ::addCutHistory,
                        onBackClick = { screen = "menu" }
                    )
                    "stock" -> FilmStockScreen(
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        filmStock = filmStock,
                        onAddSheets = { filmType, sheets ->
                            filmStock = addFilmSheets(filmStock, storeName, filmType, sheets)
                            saveFilmStock(context, filmStock)
                            employeeSession.value?.let { scope.launch { addSheetsFromAndroid(it.token, filmType, sheets) } }
                        },
                        onRefreshFilmTypes = {
                            val current = employeeSession.value
                            if (current != null) withContext(Dispatchers.IO) { refreshFilmTypes(context, current.token, storeName) }
                            current != null
                        },
                        onBackClick = { screen = "menu" }
                    )
                    "plotter" -> PlotterScreen(storeName, cutsLeft, plotterSession, plotterStatus, onBackClick = { screen = "menu" })
                    "buy" -> BuyCutsScreen(storeName, cutsLeft, onBackClick = { screen = "menu" })
                    "reports" -> if (signedIn.role == UserRole.OWNER) OwnerReportsScreen(storeName, cutsLeft, onBackClick = { screen = "menu" })
                    "support" -> SupportScreen(storeName, cutsLeft, onBackClick = { screen = "menu" })
                    "adjustments" -> SavedAdjustmentsScreen(storeName, cutsLeft, onBackClick = { screen = "menu" })
                    "rating" -> StoreRatingScreen(storeName, cutsLeft, cutHistory, onBackClick = { screen = "menu" })
                    else -> MainMenu(
                        employee = signedIn,
                        storeName = storeName,
                        cutsLeft = cutsLeft,
                        offlineReserve = offlineReserve,
                        license = getStoreLicense(licenses, storeName),
                        serverText = when {
                            // Loading is checked first, so while a sign-in runs the menu says so
                            // even if a session is held. With no session the last sign-in error is
                            // shown, or "нет сессии" when it is blank.
                            employeeLoginLoading.value -> "Вход на сервер..."
                            // Uses the session read at the start of this composition.
                            session != null -> "Сервер: ${session.name}, баланс сервера"
                            else -> "Сервер: ${employeeLoginError.value.ifBlank { "нет сессии" }}, работа офлайн"
                        },
                        pendingCount = pendingCount,
                        onlineSyncMessage = onlineSyncMessage.value,
                        onSync = {
                            onlineSyncMessage.value = "Синхронизация лекал..."
                            scope.launch { syncOnlineAndCatalog(context, storeName, onlineSyncMessage, onlinePatterns, serverCatalog) }
                        },
                        onOpen = { screen = it },
                        onLogout = {
                            plotterSession.clearOnLogout()
                            EmployeeSessionStorage.clear(context)
                            employeeSession.value = null
                            employeePassword.value = ""
                            employee = null
                        }
                    )
                }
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
    // Employee accounts are searched first. Once a login matches there, that account alone decides
    // the result: a wrong password returns null without trying store logins or the admin. Example:
    // an employee login equal to a store login means the store password is never checked. The
    // expected password comes from passwordForEmployeeLogin, which is given the reserve list.
    employees.firstOrNull { it.login == login }?.let { account ->
        return account.takeIf { passwordForEmployeeLogin(it, reserve) == password }
    }
    // A matching store login yields a new EmployeeAccount built from the store user, always with
    // role EMPLOYEE and the name "Точка" plus the city.
    storeUsers.firstOrNull { it.login == login }?.let { user ->
        return if (passwordForStoreLogin(user, reserve) == password) {
            EmployeeAccount(user.city, user.login, user.password, "Точка ${user.city}", UserRole.EMPLOYEE)
        } else null
    }
    // Checked last. It needs at least one OWNER in defaultEmployeeAccounts, since first throws
    // NoSuchElementException when there is none. The result is that owner's account with the typed
    // login and password and the name "Администратор".
    if (login == adminAccount.login && password == adminAccount.password) {
        return defaultEmployeeAccounts.first { it.role == UserRole.OWNER }.copy(login = login, password = password, employeeName = "Администратор")
    }
    return null
}

/**
 * The login text is local to this composable and starts empty each time the form re-enters
 * composition, as after logout. The password text is the caller's state. The form does no
 * validation and hands both strings to onLogin.
 */
@Composable
private fun LoginScreen(message: String, passwordState: MutableState<String>, onLogin: (String, String) -> Unit) {
    var login by remember { mutableStateOf("") }
    var password by passwordState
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
        // The message is cleared by a successful sign-in, so it shows only refusals.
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
    serverText: String,
    pendingCount: Int,
    onlineSyncMessage: String,
    onSync: () -> Unit,
    onOpen: (String) -> Unit,
    onLogout: () -> Unit
) {
    // When the licence is inactive, the work buttons are replaced by the closed notice. Admin,
    // reports, buying cuts, support, plotter, day stats, rating and logout stay reachable, so an
    // owner can still open the panel to extend the licence.
    val workOpen = isLicenseActive(license)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header figure is computed from cutsLeft and the reserve list by
        // visibleCutsWithOfflineReserve.
        StoreInfo(storeName, visibleCutsWithOfflineReserve(cutsLeft, offlineReserve, storeName))
        Text("${employee.employeeName} · ${roleText(employee.role)}", color = KsText, fontSize = 16.sp)
        Text(offlineReserveInfoText(cutsLeft, offlineReserve, storeName), color = KsMuted, fontSize = 14.sp)
        Text("Подписка: ${licenseStatusText(license)}", color = KsMuted, fontSize = 14.sp)
        Text(serverText, color = KsMuted, fontSize = 14.sp)
        // Shown only while something is waiting in PendingSync.
        if (pendingCount > 0) Text("Ждут отправки в CRM: $pendingCount", color = KsGold, fontSize = 14.sp)
        // Whether to remind and how many days to show both come from the same licence item.
        if (shouldShowSubscriptionReminder(license)) {
            Text("Подписка заканчивается через ${daysUntilLicenseEnd(license)} дн. Продлите её у владельца.", color = KsGold, fontSize = 14.sp)
        }
        Spacer(Modifier.height(8.dp))
        if (workOpen) {
            Button(onClick = { onOpen("catalog") }, modifier = Modifier.fillMaxWidth()) { Text("Каталог лекал") }
            Button(onClick = { onOpen("skinCatalog") }, modifier = Modifier.fillMaxWidth()) { Text("Печать скина") }
            Button(onClick = { onOpen("adjustments") }, modifier = Modifier.fillMaxWidth()) { Text("Сохранённые подгонки") }
            Button(onClick = { onOpen("warranty") }, modifier = Modifier.fillMaxWidth()) { Text("Гарантия") }
            Button(onClick = { onOpen("freeform") }, modifier = Modifier.fillMaxWidth()) { Text("Свободная форма") }
            Button(onClick = { onOpen("import") }, modifier = Modifier.fillMaxWidth()) { Text("Импорт файла") }
            Button(onClick = { onOpen("stock") }, modifier = Modifier.fillMaxWidth()) { Text("Склад плёнки") }
            OutlinedButton(onClick = onSync, modifier = Modifier.fillMaxWidth()) { Text("Синхронизировать лекала и каталог") }
            if (onlineSyncMessage.isNotEmpty()) Text(onlineSyncMessage, color = KsMuted, fontSize = 13.sp)
        } else {
            Text("Работа точки закрыта: ${licenseStatusText(license)}", color = KsGold, fontSize = 16.sp)
        }
        // Any role other than EMPLOYEE gets the admin panel; only OWNER sees it labelled as the
        // owner's panel, and every other such role sees the director's label.
        if (employee.role != UserRole.EMPLOYEE) {
            Button(onClick = { onOpen("admin") }, modifier = Modifier.fillMaxWidth()) {
                Text(if (employee.role == UserRole.OWNER) "Панель владельца" else "Панель директора")
            }
        }
        // Only owners get this button; the root also checks the role before drawing the reports
        // screen.
        if (employee.role == UserRole.OWNER) {
            Button(onClick = { onOpen("reports") }, modifier = Modifier.fillMaxWidth()) { Text("Отчёты CRM") }
        }
        // The buttons from here down are shown whatever the licence state.
        Button(onClick = { onOpen("buy") }, modifier = Modifier.fillMaxWidth()) { Text("Купить резы") }
        Button(onClick = { onOpen("support") }, modifier = Modifier.fillMaxWidth()) { Text("Поддержка") }
        Button(onClick = { onOpen("plotter") }, modifier = Modifier.fillMaxWidth()) { Text("Плоттер") }
        Button(onClick = { onOpen("dayStats") }, modifier = Modifier.fillMaxWidth()) { Text("Статистика за день") }
        Button(onClick = { onOpen("rating") }, modifier = Modifier.fillMaxWidth()) { Text("Рейтинг магазинов") }
        // Logout is handled by the root: it clears the plotter and CRM sessions and the password,
        // and returns to the sign-in form.
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
    }
}
