/*
 * Composable sections of an owner settings panel, each drawn straight into the caller's
 * ColumnScope. Field text lives in MutableState holders that the caller passes in, so the caller
 * owns the values and they survive recomposition. Buttons parse the text only when tapped and hand
 * the result to callbacks. Most buttons then write a status line into the shared message state.
 * Parsing that fails falls back to the current config value or to a fixed default, and
 * BugReportsContent keeps its own remembered map of typed rewards per report.
 */
package com.solraria.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits price fields, the interceptor message, role limits and the logo field straight into the
 * caller's column, with no wrapping Column, so they stack with whatever the caller places around
 * them. Typing only updates the passed states, and nothing is sent until a button is tapped.
 */
@Composable
private fun ColumnScope.PricingAndCutsContent(
    config: AppConfig,
    storePricing: List<StorePricing>,
    onUpdateDefault: (AppConfig) -> Unit,
    onUpdateStorePricing: (StorePricing) -> Unit,
    onUpdateRoleLimit: (StoreRoleLimit) -> Unit,
    logoUrl: String,
    onLogoChanged: (String) -> Unit,
    adminBotInfo: AdminBotInfo,
    admins: List<StoreAdmin>,
    selectedStore: MutableState<String>,
    fixedPrice: MutableState<String>,
    m2Price: MutableState<String>,
    paymentUrl: MutableState<String>,
    tgMessage: MutableState<String>,
    telegramUserId: MutableState<String>,
    adminLimitText: MutableState<String>,
    employeeLimitText: MutableState<String>,
    message: MutableState<String>
) {
    Text("Настройки цен", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
    // Any text is accepted here, because it is parsed as a Double only when the general settings
    // are saved.
    OutlinedTextField(fixedPrice.value, { fixedPrice.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Фиксированная цена") })
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(m2Price.value, { m2Price.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Цена м²") })
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(paymentUrl.value, { paymentUrl.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Ссылка оплаты") })
    Spacer(Modifier.height(8.dp))
    Button(onClick = {
        onUpdateDefault(config.copy(fixedServicePrice = fixedPrice.value.toDoubleOrNull() ?: config.fixedServicePrice, m2Price = m2Price.value.toDoubleOrNull() ?: config.m2Price, paymentUrl = paymentUrl.value.trim()))
        message.value = "Общие настройки обновлены"
    }, modifier = Modifier.fillMaxWidth()) {
        Text("Сохранить общие настройки")
    }
        Spacer(Modifier.height(16.dp))
    // Section for the text tied to the /request command. The text is saved apart from the prices
    // through its own button below.
    Text(
        "Настройки перехватчика (Telegram-перепости)",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    OutlinedTextField(
        tgMessage.value,
        { tgMessage.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Сообщение для /request") }
    )
    Spacer(Modifier.height(8.dp))
    // Changes only interceptorMessage on a copy of the config. The text is stored exactly as
    // typed, with no trimming and blank allowed.
    Button(
        onClick = {
            onUpdateDefault(config.copy(interceptorMessage = tgMessage.value))
            message.value = "Сообщение обновлено"
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Сохранить сообщение")
    }
    Text("Управление ролями Telegram", style = MaterialTheme.typography.titleMedium)
    // Store code for the role limits, typed freely. It is read at click time by the apply button
    // below.
    OutlinedTextField(value = selectedStore.value, onValueChange = { selectedStore.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Код точки") })
    // Every non-digit character is stripped on each change, so the state only ever holds digits or
    // is empty. A very long digit string can still overflow Int when parsed.
    OutlinedTextField(value = adminLimitText.value, onValueChange = { adminLimitText.value = it.filter { c -> c.isDigit() } }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Лимит Admin") })
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(value = employeeLimitText.value, onValueChange = { employeeLimitText.value = it.filter { c -> c.isDigit() } }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Лимит Employee") })
    Spacer(Modifier.height(8.dp))
    // An empty or overflowing limit falls back to 1 for Admin and 3 for Employee. The button is
    // enabled only when the store code has a non-whitespace character, but the code is sent as
    // typed, spaces included. For example, " A1 " enables it and is passed with its spaces.
    Button(onClick = {
        onUpdateRoleLimit(StoreRoleLimit(selectedStore.value, (adminLimitText.value.toIntOrNull() ?: 1).coerceAtLeast(0), (employeeLimitText.value.toIntOrNull() ?: 3).coerceAtLeast(0)))
        message.value = "Лимиты ролей обновлены для ${selectedStore.value}"
    }, modifier = Modifier.fillMaxWidth(), enabled = selectedStore.value.trim().isNotBlank()) {
        Text("Применить лимит ролей")
    }
    Spacer(Modifier.height(8.dp))
    // Controlled by logoUrl and onLogoChanged instead of a MutableState, so each keystroke goes
    // straight to the caller. The field is multi-line at a fixed 110dp height.
    OutlinedTextField(
        logoUrl,
        onLogoChanged,
        modifier = Modifier.fillMaxWidth().height(110.dp),
        singleLine = false,
        label = { Text("Ссылка на логотип / иконку") }
    )
}

/**
 * Shows the subscription state of the store in selectedStore, with buttons that extend access or
 * add cut packs. Every action reads selectedStore.value at the moment of the click, and each
 * button sets its own status text after calling back.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun ColumnScope.LicenseAndCutsContent(
    licenses: List<StoreLicenseItem>,
    onActivateLicense: (String, Int) -> Unit,
    onBlockLicense: (String, Boolean) -> Unit,
    selectedStore: MutableState<String>,
    onAddCuts: (String, Int) -> Unit,
    message: MutableState<String>,
    licenseDaysText: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Looked up again on each recomposition from the list and the current store code. A null
        // result is handled by the lines below.
        val license = getStoreLicense(licenses, selectedStore.value)
        Text("Подписка точки: ${selectedStore.value}", fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            licenseStatusText(license),
            fontSize = 16.sp
        )
        // A missing license counts as not blocked, so the button then offers blocking. A click
        // sends the opposite of the shown state, and the message names the new state: a blocked
        // store gets "unblocked".
        val blocked = license?.blocked == true
        OutlinedButton(onClick = { onBlockLicense(selectedStore.value, !blocked); message.value = if (blocked) "Точка разблокирована" else "Точка заблокирована" }, modifier = Modifier.fillMaxWidth()) {
            Text(if (blocked) "Разблокировать точку" else "Заблокировать точку")
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Подписка даёт доступ ко всему функционалу. Если резов 0 — вырезка лекал недоступна, но остальные функции работают.",
            fontSize = 13.sp
        )
        Spacer(Modifier.height(14.dp))
        Text("Продлить доступ", fontSize = 18.sp)
        Spacer(Modifier.height(8.dp))
        // Preset lengths of 30, 180 and 365 days are passed as the Int to onActivateLicense. The
        // status text is set right after the call, since the callback returns nothing to check.
        Button(onClick = { onActivateLicense(selectedStore.value, 30); message.value = "Подписка на 30 дней продлена" }, modifier = Modifier.fillMaxWidth()) { Text("Пробный доступ · 30 дней") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = { onActivateLicense(selectedStore.value, 180); message.value = "Подписка продлена на 6 месяцев" }, modifier = Modifier.fillMaxWidth()) { Text("Стандарт · 6 месяцев") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = { onActivateLicense(selectedStore.value, 365); message.value = "Подписка продлена на 1 год" }, modifier = Modifier.fillMaxWidth()) { Text("Максимум · 1 год") }
        Spacer(Modifier.height(16.dp))
        // Cut packs. The message above notes that zero cuts disables only pattern cutting, not the
        // rest of the app.
        Text("Докупить резы", fontSize = 18.sp)
        Spacer(Modifier.height(8.dp))
        // Fixed counts of 101, 505 and 1000 go to onAddCuts for the selected store. There is no
        // confirmation step.
        OutlinedButton(onClick = { onAddCuts(selectedStore.value, 101); message.value = "+101 рез добавлен" }, modifier = Modifier.fillMaxWidth()) { Text("+101 рез") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { onAddCuts(selectedStore.value, 505); message.value = "+505 резов добавлено" }, modifier = Modifier.fillMaxWidth()) { Text("+505 резов") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { onAddCuts(selectedStore.value, 1000); message.value = "+1000 резов добавлено" }, modifier = Modifier.fillMaxWidth()) { Text("+1000 резов") }
        Spacer(Modifier.height(16.dp))
        // Digits-only filter, the same as for the role limits, so the parse below fails only on
        // empty or overflowing text.
        OutlinedTextField(
            value = licenseDaysText.value,
            onValueChange = { licenseDaysText.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Кастомно: дней") }
        )
        Spacer(Modifier.height(8.dp))
        // Empty or overflowing text gives 30 days. coerceAtLeast(1) raises a typed "0" to 1 before
        // the call, so the callback never receives zero days from here.
        Button(
            onClick = {
                val days = licenseDaysText.value.toIntOrNull() ?: 30
                onActivateLicense(selectedStore.value, days.coerceAtLeast(1))
                message.value = "Подписка задана: $days дней"
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Применить срок")
        }
    }
}

/**
 * Lists store staff, with delete buttons for non-owners. weight(1f) gives the LazyColumn the space
 * left in the fillMaxSize column, and a LazyColumn needs a bounded height to measure.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.AdminsContent(
    admins: List<StoreAdmin>,
    onDeleteAdmin: (String) -> Unit,
    selectedStore: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp).fillMaxSize()) {
        // An empty list shows an owner-only note instead of the list.
        if (admins.isEmpty()) {
            Text("Только владелец", style = MaterialTheme.typography.bodyLarge)
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(admins) { admin ->
                    Card(modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth()) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only the exact role "admin" gets the admin icon and the "Админ"
                            // label below. Any other string, "owner" included, gets the person
                            // icon and the seller label.
                            Icon(if (admin.role == "admin") Icons.Filled.AdminPanelSettings else Icons.Filled.Person, null)
                            Spacer(Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                // A blank name falls back to the login, so the login then appears
                                // on both lines.
                                Text(admin.name.ifBlank { admin.login }, fontWeight = FontWeight.Bold)
                                Text(admin.login, style = MaterialTheme.typography.bodySmall)
                                Text(if (admin.role == "admin") "Админ" else "Продавец", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                            }
                            // Deletion is offered for every role except exactly "owner". The
                            // callback receives the admin's id, not the login.
                            if (admin.role != "owner") {
                                TextButton(onClick = { onDeleteAdmin(admin.id) }, colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF6B6B))) { Text("Удалить") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Buttons for cloud sync, backups and order upkeep. Only the cloud update writes a status message
 * here. The other buttons pass their callbacks through directly, so any feedback for them has to
 * come from the caller.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.DataContent(
    onSaveToFirebase: () -> Unit,
    onDownloadBackup: () -> Unit,
    onSaveFile: () -> Unit,
    onDeleteAllOrders: () -> Unit,
    onLoadBackup: () -> Unit,
    onHideOldOrders: () -> Unit,
    message: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Облако и миграция", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The success text is set right after the call returns, whatever the callback did, since
        // it returns Unit.
        Button(onClick = { onSaveToFirebase(); message.value = "Firebase обновлён" }, modifier = Modifier.fillMaxWidth()) { Text("Обновить Firebase") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onDownloadBackup, modifier = Modifier.fillMaxWidth()) { Text("Скачать backup") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onSaveFile, modifier = Modifier.fillMaxWidth()) { Text("Сохранить в Android/data") }
        Spacer(Modifier.height(8.dp))
        Button(onClick = onLoadBackup, modifier = Modifier.fillMaxWidth()) { Text("Загрузить backup из JSON") }
        Spacer(Modifier.height(16.dp))
        Text("Обслуживание заказов", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Hiding and clearing are separate callbacks. This button only triggers the hide action
        // and sets no message itself.
        Button(onClick = onHideOldOrders, modifier = Modifier.fillMaxWidth()) { Text("Скрыть старые и завершённые") }
        Spacer(Modifier.height(8.dp))
        // Fires onDeleteAllOrders on a single tap, with no confirmation step in this composable.
        // The red colours mark it as destructive.
        Button(onClick = onDeleteAllOrders, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6B), contentColor = Color.White)) { Text("Очистить активные заказы") }
    }
}

/**
 * Editors for the broadcast text and the company name. Both texts go to their callbacks as typed,
 * untrimmed and possibly empty. The status message is set right after each call, because the
 * callbacks return nothing to check.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.MessageContent(
    onSetMessage: (String) -> Unit,
    onSetCompanyName: (String) -> Unit,
    message: MutableState<String>,
    broadcastText: MutableState<String>,
    companyName: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Рассылка Telegram", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Multi-line field at a fixed 120dp height. Its text stays after sending, because
        // broadcastText is never cleared here.
        OutlinedTextField(value = broadcastText.value, onValueChange = { broadcastText.value = it }, modifier = Modifier.fillMaxWidth().height(120.dp), singleLine = false, label = { Text("Текст сообщения") })
        Spacer(Modifier.height(8.dp))
        Button(onClick = { onSetMessage(broadcastText.value); message.value = "Сообщение отправлено" }, modifier = Modifier.fillMaxWidth()) { Text("Отправить") }
        Spacer(Modifier.height(16.dp))
        Text("Название заведения", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = companyName.value, onValueChange = { companyName.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(8.dp))
        Button(onClick = { onSetCompanyName(companyName.value); message.value = "Название сохранено" }, modifier = Modifier.fillMaxWidth()) { Text("Сохранить название") }
    }
}

/**
 * PIN change form with three masked fields. Only onChangePin decides whether the current PIN is
 * correct, through its Boolean result.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.SecurityContent(
    onChangePin: (String, String) -> Boolean,
    message: MutableState<String>,
    currentPin: MutableState<String>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Изменить PIN входа", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = currentPin.value, onValueChange = { currentPin.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Текущий PIN") }, visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = newPin.value, onValueChange = { newPin.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Новый PIN") }, visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = confirmPin.value, onValueChange = { confirmPin.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Повторите PIN") }, visualTransformation = PasswordVisualTransformation())
        Spacer(Modifier.height(8.dp))
        // The checks run in order: mismatch first, then a length under 4 characters of any kind,
        // and only then onChangePin. For example, new "123" and confirm "123" shows the length
        // message and never calls back. A mismatch is reported before length even when both are
        // short.
        Button(onClick = {
            if (newPin.value != confirmPin.value) {
                message.value = "Новый PIN не совпадает"
            } else if (newPin.value.length < 4) {
                message.value = "PIN минимум 4 символа"
            } else {
                val ok = onChangePin(currentPin.value, newPin.value)
                message.value = if (ok) "PIN изменён" else "Текущий PIN неверный"
                // The fields are cleared only on success, so after a wrong current PIN the user
                // can correct it without retyping the new one.
                if (ok) { currentPin.value = ""; newPin.value = ""; confirmPin.value = "" }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Сохранить PIN") }
    }
}

/**
 * Shows bug reports, with reward entry, resolve and delete for each report. The clear button is
 * disabled when the list is empty.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.BugReportsContent(
    reports: List<BugReport>,
    onResolve: (String, String, Double) -> Unit,
    onDelete: (String) -> Unit,
    onClearAll: () -> Unit,
    message: MutableState<String>,
    activity: android.app.Activity?
) {
    // Maps report id to the typed reward text. It is remembered in this composable, so it is lost
    // when the composable leaves composition. An entry is dropped when its report is resolved or
    // deleted.
    val rewardAmounts = remember { mutableStateMapOf<String, String>() }
    Column(modifier = Modifier.padding(16.dp).fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Отчеты об ошибках (${reports.size})", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            Button(onClick = onClearAll, enabled = reports.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6B), contentColor = Color.White)) { Text("Очистить") }
        }
        Spacer(Modifier.height(8.dp))
        if (reports.isEmpty()) {
            Text("Отчеты отсутствуют", style = MaterialTheme.typography.bodyLarge)
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying by id keeps each row tied to its report when the list changes. Ids must
                // be unique, because LazyColumn throws on duplicate keys.
                items(reports, key = { it.id }) { report ->
                        val reward = rewardAmounts[report.id].orEmpty()
                        Card(modifier = Modifier.padding(vertical = 6.dp).fillMaxWidth()) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                // Only the exact status "resolved" counts as done. Every other
                                // status is shown as new and gets the reward field and the resolve
                                // button.
                                Text(if (report.status == "resolved") "Решен" else "Новый", fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(6.dp))
                                Text("Сотрудник: ${report.userName}", style = MaterialTheme.typography.bodySmall)
                                Text("Дата: ${report.createdAt}", style = MaterialTheme.typography.bodySmall)
                                Spacer(Modifier.height(8.dp))
                                Text(report.description, style = MaterialTheme.typography.bodyMedium)
                                if (report.status != "resolved") {
                                    Spacer(Modifier.height(10.dp))
                                    OutlinedTextField(
                                        value = reward,
                                        onValueChange = { rewardAmounts[report.id] = it.filter { c -> c.isDigit() || c == '.' } },
                                        label = { Text("Вознаграждение, ₽") },
                                        singleLine = true,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                                Spacer(Modifier.height(8.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (report.status != "resolved") {
                                        // Uses the reward text read in this composition. Empty or
                                        // unparsable text sends 0.0, along with the report's id
                                        // and userId.
                                        Button(onClick = { onResolve(report.id, report.userId, reward.toDoubleOrNull() ?: 0.0); rewardAmounts.remove(report.id); message.value = "Отчет обработан" }) { Text("Решено, выплатить") }
                                    }
                                    Spacer(Modifier.weight(1f))
                                    // Deletion is allowed whatever the status, and it also drops
                                    // any reward text typed for the report.
                                    Button(onClick = { onDelete(report.id); rewardAmounts.remove(report.id); message.value = "Отчет удален" }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6B), contentColor = Color.White)) { Icon(Icons.Filled.Delete, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("Удалить") }
                                }
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Shortcut buttons that act on one open order chosen from the admin list. All three are disabled
 * when no suitable order is found.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
private fun ColumnScope.ShortcutsContent(
    allOrdersAdmin: List<Order>,
    onOpenSmartCut: (Order, String, Double, Double, Int) -> Unit,
    onOpenOrder: (Order) -> Unit,
    onCompleteOrder: (Order) -> Unit,
    onShowMessage: (String) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // find returns the first open order, and only then is its role checked. If the first open
        // order has role "admin" and a later one has "user", the result is null and every button
        // is disabled.
        val shortcutOrder = allOrdersAdmin.find { it.isOpen }?.takeIf { it.role in listOf("user", "designer", "employee") }
        Text("Ярлыки", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // A disabled Button does not run onClick, so the onShowMessage branches run only when
        // shortcutOrder is non-null at click time but null in the captured value.
        Button(
            onClick = { if (shortcutOrder != null) onOpenOrder(shortcutOrder) else onShowMessage("Нет активного заказа для вырезки") },
            enabled = shortcutOrder != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Вырезать кальку") }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { if (shortcutOrder != null) onCompleteOrder(shortcutOrder) else onShowMessage("Нет активного заказа для выполнения") },
            enabled = shortcutOrder != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Выполнить заказ") }
        Spacer(Modifier.height(8.dp))
        // Width and height are stored as strings and parsed here. Text that fails to parse becomes
        // 30.0 and 40.0, and the order's materialType and the fixed count 1 are passed along.
        Button(
            onClick = {
                if (shortcutOrder != null) onOpenSmartCut(shortcutOrder, shortcutOrder.materialType, shortcutOrder.width.toDoubleOrNull() ?: 30.0, shortcutOrder.height.toDoubleOrNull() ?: 40.0, 1)
                else onShowMessage("Нет активного заказа для умного раскроя")
            },
            enabled = shortcutOrder != null,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Умный раскрой") }
    }
}
