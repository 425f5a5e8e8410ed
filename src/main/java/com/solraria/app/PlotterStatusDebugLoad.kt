/*
 * Queries plotter status via PlotterStatusReader.readAll, logging each progress line, then
 * publishes the formatted results into the given Compose state.
 */
package com.solraria.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun plotterStatusDebugLoad(
    usbManager: UsbManager,
    device: UsbDevice,
    debugText: MutableState<String>
) {
    val results = PlotterStatusReader.readAll(usbManager, device) { line ->
        Log.d("PLOTTER_STATUS", line)
    }

    // Each result becomes a five-line block of command, flag, text, hex and error, with blank
    // lines between blocks.
    val text = results.joinToString("\n\n") { item ->
        "cmd=${item.command}\nok=${item.ok}\ntext=[${item.responseText}]\nhex=[${item.responseHex}]\nerror=${item.error}"
    }

    debugText.value = text
    Log.d("PLOTTER_STATUS", debugText.value)
}
