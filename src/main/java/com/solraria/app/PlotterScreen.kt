/*
 * Lets the user choose one of the attached USB plotters, edit cut settings and the plotter
 * language, and run a test cut and diagnostics. Cut settings and language are read from storage
 * once into local state. Typed numbers reach storage only through the save button, while a
 * language is saved as soon as it is clicked. A refresh counter, bumped by the select and forget
 * buttons and by the session callback, makes the keyed blocks read the saved device again. The
 * test square and the status query run in coroutines of the screen's scope, and their results land
 * in message and statusText.
 */
package com.solraria.app

import android.hardware.usb.UsbManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The attached USB plotters and the chosen one, cut settings and plotter language, a test square
 * and diagnostics. Choosing saves the plotter for the cuts and asks Android for USB access.
 */
@Composable
fun PlotterScreen(
    storeName: String,
    cutsLeft: Int,
    plotterSession: UsbPlotterSession,
    plotterStatus: String,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Used only to find the live UsbDevice behind a detected plotter and to poll its status.
    val usbManager = context.getSystemService(UsbManager::class.java)
    // Bumped after every change of the saved plotter or of USB access, to read them again.
    var refresh by remember { mutableIntStateOf(0) }
    // Remembered once, so the three text fields below are seeded from storage only on first
    // composition; later saves change storage, not this object.
    val settings = remember { loadCutSettings(context) }
    var speedText by remember { mutableStateOf(settings.speed.toString()) }
    var forceText by remember { mutableStateOf(settings.force.toString()) }
    var passesText by remember { mutableStateOf(settings.passes.toString()) }
    var language by remember { mutableStateOf(loadPlotterLanguage(context)) }
    var message by remember { mutableStateOf("") }
    var diagnostics by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegate, because plotterStatusDebugLoad
    // receives it and writes its text from the coroutine.
    val statusText = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StoreInfo(storeName, cutsLeft)
        TextButton(onClick = onBackClick) { Text("Назад") }
        Text("Плоттер", color = KsGold, fontSize = 24.sp)
        // Reading refresh as the key recomposes this block after each selection change, so the
        // saved device info and the session label are fetched again.
        key(refresh) {
            Text(PlotterDeviceManager.getSelectedDeviceInfo(context), color = KsText)
            Text(plotterSession.selectedLabel(), color = KsMuted, fontSize = 14.sp)
        }
        if (plotterStatus.isNotEmpty()) Text(plotterStatus, color = KsGold, fontSize = 14.sp)

        // detectPlotters is not remembered, so the list is rebuilt whenever this part recomposes,
        // including after refresh changes or the caller passes a new plotterStatus.
        val plotters = key(refresh, plotterStatus) { detectPlotters(context) }
        if (plotters.isEmpty()) Text("USB-плоттер не найден. Подключите плоттер кабелем OTG.", color = KsMuted)
        plotters.forEach { plotter ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(plotter.name, color = KsText, fontSize = 18.sp)
                    Text("Язык: ${plotter.mode} | VID=${plotter.vendorId} PID=${plotter.productId}", color = KsMuted, fontSize = 14.sp)
                    Text(plotter.status, color = KsMuted, fontSize = 14.sp)
                    // Saves the ids and device name first. The session is told to select the
                    // plotter only when a device with that deviceName is still in the USB device
                    // list, and its callback bumps refresh again when it reports back; otherwise
                    // only the saved selection changes.
                    Button(onClick = {
                        PlotterDeviceManager.saveSelectedByIds(context, plotter.vendorId, plotter.productId, plotter.deviceName)
                        usbManager.deviceList.values.firstOrNull { it.deviceName == plotter.deviceName }?.let { device ->
                            plotterSession.selectPlotter(device) { refresh++ }
                        }
                        refresh++
                    }) { Text("Выбрать") }
                }
            }
        }
        // Clears only the stored selection and bumps refresh so the info text above is read again.
        OutlinedButton(onClick = { PlotterDeviceManager.clearSelectedDevice(context); refresh++ }, modifier = Modifier.fillMaxWidth()) {
            Text("Забыть плоттер")
        }

        Text("Настройки резки", color = KsGold, fontSize = 18.sp)
        // Non-digits are filtered out, so toIntOrNull on save fails only on an empty field or a
        // number too large for Int, such as 99999999999.
        OutlinedTextField(speedText, { speedText = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Скорость") }, singleLine = true)
        OutlinedTextField(forceText, { forceText = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Давление") }, singleLine = true)
        OutlinedTextField(passesText, { passesText = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Проходов") }, singleLine = true)
        // All three fields must parse before anything is saved, so one bad field leaves storage
        // unchanged.
        Button(onClick = {
            val speed = speedText.toIntOrNull()
            val force = forceText.toIntOrNull()
            val passes = passesText.toIntOrNull()
            if (speed == null || force == null || passes == null) {
                message = "Введите скорость, давление и число проходов"
            } else {
                saveCutSettings(context, speed, force, passes)
                // Reads the settings back after saving, so the message shows what storage now
                // holds rather than the typed text.
                message = "Сохранено. " + cutSettingsInfoText(loadCutSettings(context))
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Сохранить настройки") }
        // Keyed on message so the stored settings are read again after each save.
        key(message) { Text(cutSettingsInfoText(loadCutSettings(context)), color = KsMuted, fontSize = 14.sp) }

        Text("Язык плоттера", color = KsGold, fontSize = 18.sp)
        // Both the row and the radio button set the state and save at once, so a language choice
        // has no separate save step.
        listOf(PLOTTER_LANGUAGE_AUTO, PLOTTER_LANGUAGE_HPGL, PLOTTER_LANGUAGE_GPGL).forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { language = item; savePlotterLanguage(context, item) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = language == item, onClick = { language = item; savePlotterLanguage(context, item) })
                Text(item, color = KsText)
            }
        }
        key(language) { Text(plotterLanguageInfoText(context), color = KsMuted, fontSize = 14.sp) }

        Button(onClick = {
            message = "Отправка тестового квадрата..."
            scope.launch {
                // The send runs on the IO dispatcher with the application context, and the result
                // is shown after the switch back; the argument 10 matches the 10 mm on the button
                // label.
                val result = withContext(Dispatchers.IO) { sendPltToUsbPlotter(context.applicationContext, generateTestSquareHpgl(10)) }
                message = result.message
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Тестовый квадрат 10 мм") }
        // debugUsb runs directly in the click handler, on the main thread.
        OutlinedButton(onClick = { diagnostics = debugUsb(context) }, modifier = Modifier.fillMaxWidth()) { Text("Диагностика USB") }
        OutlinedButton(onClick = {
            val device = PlotterDeviceManager.findSavedDevice(context)
            if (device == null) {
                statusText.value = "Плоттер не выбран"
            } else {
                statusText.value = "Опрос плоттера..."
                // The query runs in a coroutine, and plotterStatusDebugLoad gets the state object
                // and sets its text itself.
                scope.launch { plotterStatusDebugLoad(usbManager, device, statusText) }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Статус плоттера") }

        if (message.isNotEmpty()) Text(message, color = KsText, fontSize = 16.sp)
        if (diagnostics.isNotEmpty()) Text(diagnostics, color = KsMuted, fontSize = 12.sp)
        if (statusText.value.isNotEmpty()) Text(statusText.value, color = KsMuted, fontSize = 12.sp)
    }
}
