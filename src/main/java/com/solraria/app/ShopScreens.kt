/*
 * Three screens reached from the store menu, each showing the store header and a back button.
 * BuyCutsScreen creates a payment for a chosen cut package off the main thread and opens its
 * payment link in the browser. OwnerReportsScreen loads three CRM reports once on entry and
 * renders each through a shared local helper that tells loading, failure (null) and empty apart.
 * SupportScreen opens the phone dialer or the support chat link.
 */
package com.solraria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cut packages for the store: the payment is created by the payment service and paid in the
 * browser; cuts are credited by the owner, not here.
 */
@Composable
fun BuyCutsScreen(storeName: String, cutsLeft: Int, onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the first package; an empty PaymentApi.packages would throw here.
    var chosen by remember { mutableStateOf(PaymentApi.packages.first()) }
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Купить резы", color = KsGold, fontSize = 24.sp)
        PaymentApi.packages.forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { chosen = item }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = chosen == item, onClick = { chosen = item })
                Text("${item.cuts} резов — ${item.totalPrice} ₽ (${item.pricePerCut} ₽/рез)", color = KsText)
            }
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail для чека") }, singleLine = true)
        Button(onClick = {
            message = "Создание платежа..."
            scope.launch {
                // The payment call runs on the IO dispatcher; the e-mail is trimmed, and an empty
                // one is sent as is.
                val result = withContext(Dispatchers.IO) { PaymentApi.createCutsPayment(storeName, chosen.cuts, email.trim()) }
                val url = result.paymentUrl
                // The browser opens only for a successful result with a non-blank link; otherwise
                // the service message, or a default text, is shown.
                message = if (result.success && !url.isNullOrBlank()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    "Платёж ${result.paymentId} создан: оплатите его в браузере. Резы начислит владелец после оплаты."
                } else {
                    "Платёж не создан: ${result.message ?: "нет ссылки на оплату"}"
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Оплатить") }
        if (message.isNotEmpty()) Text(message, color = KsText, fontSize = 16.sp)
    }
}

/**
 * The owner's CRM reports: cut history, warranties and the per-employee summary. A report that
 * could not be loaded says so apart from an empty one.
 */
@Composable
fun OwnerReportsScreen(storeName: String, cutsLeft: Int, onBackClick: () -> Unit) {
    var loading by remember { mutableStateOf(true) }
    var cuts by remember { mutableStateOf<List<OwnerCutHistoryItem>?>(null) }
    var warranties by remember { mutableStateOf<List<OwnerWarrantyItem>?>(null) }
    var summary by remember { mutableStateOf<List<OwnerEmployeeSummaryItem>?>(null) }
    // Runs once per entry; the three reports load one after another, and loading turns false only
    // after all three return.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            cuts = OwnerCrmApi.loadCutHistory()
            warranties = OwnerCrmApi.loadWarranties()
            summary = OwnerCrmApi.loadEmployeesSummary()
        }
        loading = false
    }

    @Composable
    fun <T> Report(title: String, items: List<T>?, line: (T) -> String) {
        Text(title, color = KsGold, fontSize = 20.sp)
        // Loading is checked first, so the still-null lists show "Загрузка..." instead of the
        // error text.
        when {
            loading -> Text("Загрузка...", color = KsMuted)
            items == null -> Text("Ошибка загрузки отчёта из CRM", color = KsGold)
            items.isEmpty() -> Text("Нет данных", color = KsMuted)
            else -> items.forEach { Card(Modifier.fillMaxWidth()) { Text(line(it), Modifier.padding(12.dp), color = KsText, fontSize = 14.sp) } }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Отчёты CRM", color = KsGold, fontSize = 24.sp)
        // CRM times are multiplied by 1000 before formatDate, treating them as seconds.
        Report("Резы", cuts) { "${formatDate(it.createdAt * 1000)} | ${it.storeName} | ${it.employeeName}\n${it.model} | ${it.patternName} | ${it.cutType}" }
        // A used warranty shows when it was used; an active one shows when it started.
        Report("Гарантии", warranties) {
            "${it.phone} | ${it.storeName} | ${it.model} | ${it.patternName}\n" +
                if (it.used) "использована ${formatDate(it.usedAt * 1000)}" else "активна с ${formatDate(it.createdAt * 1000)}"
        }
        Report("Сотрудники", summary) { "${it.employeeName} (${it.city}): резов ${it.cutsCount}, последний ${formatDate(it.lastCutAt * 1000)}" }
    }
}

/**
 * Support contacts: a call to the support phone and the support chat in MAX.
 */
@Composable
fun SupportScreen(storeName: String, cutsLeft: Int, onBackClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Поддержка", color = KsGold, fontSize = 24.sp)
        // ACTION_DIAL only fills in the number in the dialer; the user places the call.
        Button(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", SUPPORT_PHONE, null))) }, modifier = Modifier.fillMaxWidth()) {
            Text("Позвонить: $SUPPORT_PHONE")
        }
        // The support link is opened by whatever app handles the URL.
        OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_MAX_URL))) }, modifier = Modifier.fillMaxWidth()) {
            Image(painterResource(R.drawable.max_logo), contentDescription = null, modifier = Modifier.size(24.dp))
            Text("  Написать в MAX")
        }
    }
}
