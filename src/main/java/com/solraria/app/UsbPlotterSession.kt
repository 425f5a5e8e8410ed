/*
 * Tracks which USB plotter the user chose and obtains system permission for it. The plotter is
 * remembered only in memory, as vendor id, product id and device name. selectPlotter either
 * accepts a device that already has permission or sends a permission request. The answer arrives
 * at the receiver, which stores the device and runs the callback held in pendingOnReady. register
 * must run before a request so the broadcast is caught, and unregister must run when the session
 * ends. getReadyPlotter looks up the remembered device and asks again only if permission is
 * missing.
 */
package com.solraria.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

class UsbPlotterSession(
    private val context: Context,
    private val usbManager: UsbManager,
    private val onStatus: (String) -> Unit = {},
    private val onError: (String) -> Unit = {}
) {
    private val action = context.packageName + ".USB_PERMISSION_SELECT_PLOTTER"
    // True while a permission request is outstanding; reset by the receiver or clearOnLogout, and
    // while set, further selectPlotter calls return without asking.
    private val selecting = AtomicBoolean(false)
    private var pendingOnReady: ((UsbDevice) -> Unit)? = null

    private var selectedVendorId: Int? = null
    private var selectedProductId: Int? = null
    private var selectedDeviceName: String? = null

    // Runs on the main thread when the system answers; a grant without a device extra counts as a
    // refusal.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != action) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            val deviceExtra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            }
            selecting.set(false)
            if (granted && deviceExtra != null) {
                remember(deviceExtra)
                // Taken and cleared before invoking, so the callback runs at most once per
                // request.
                val callback = pendingOnReady
                pendingOnReady = null
                onStatus("Плоттер выбран и подтверждён: ${deviceExtra.deviceName}")
                callback?.invoke(deviceExtra)
            } else {
                pendingOnReady = null
                onError("USB доступ к плоттеру не подтверждён")
            }
        }
    }

    // Needs all three fields, while selectedLabel needs only vendor and product.
    val hasSelectedPlotter: Boolean
        get() = selectedVendorId != null && selectedProductId != null && selectedDeviceName != null

    fun register() {
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregister() {
        // runCatching swallows the exception from unregistering a receiver that is not registered,
        // so calling this twice is harmless.
        runCatching { context.unregisterReceiver(receiver) }
    }

    fun clearOnLogout() {
        selectedVendorId = null
        selectedProductId = null
        selectedDeviceName = null
        pendingOnReady = null
        selecting.set(false)
        onStatus("Выбор плоттера очищен")
    }

    fun getConnectedUsbDevices(): List<UsbDevice> = usbManager.deviceList.values.toList()

    // Tries an exact match on ids and device name first, then any device with the same ids, so a
    // plotter replugged under a new device name is still found. Example: remembered ids 1234/5
    // with name A and one connected device 1234/5 named B; the first search returns null and the
    // second returns that device.
    fun findRememberedDevice(): UsbDevice? {
        val vendor = selectedVendorId ?: return null
        val product = selectedProductId ?: return null
        val name = selectedDeviceName
        return usbManager.deviceList.values.firstOrNull { dev ->
            dev.vendorId == vendor && dev.productId == product && (name == null || dev.deviceName == name)
        } ?: usbManager.deviceList.values.firstOrNull { dev ->
            dev.vendorId == vendor && dev.productId == product
        }
    }

    fun selectPlotter(device: UsbDevice, onReady: (UsbDevice) -> Unit = {}) {
        if (selecting.get()) {
            onStatus("Уже ждём подтверждение USB")
            return
        }
        if (usbManager.hasPermission(device)) {
            remember(device)
            onStatus("Плоттер выбран: ${device.deviceName}")
            onReady(device)
            return
        }
        selecting.set(true)
        pendingOnReady = onReady
        val permissionIntent = Intent(action).setPackage(context.packageName)
        // Mutable, so the system can add the granted and device extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // Fixed request code with FLAG_UPDATE_CURRENT, so every request reuses one PendingIntent
        // and replaces its extras.
        val pi = PendingIntent.getBroadcast(context, 7721, permissionIntent, flags)
        onStatus("Подтвердите USB доступ к плоттеру один раз")
        usbManager.requestPermission(device, pi)
    }

    // onReady runs at once when permission is held, otherwise later from the receiver once access
    // is granted, or never if access is refused or no plotter is remembered.
    fun getReadyPlotter(onReady: (UsbDevice) -> Unit) {
        val device = findRememberedDevice()
        if (device == null) {
            onError("Плоттер не выбран. Выберите плоттер на главном экране.")
            return
        }
        if (usbManager.hasPermission(device)) {
            onReady(device)
        } else {
            selectPlotter(device, onReady)
        }
    }

    private fun remember(device: UsbDevice) {
        selectedVendorId = device.vendorId
        selectedProductId = device.productId
        selectedDeviceName = device.deviceName
    }

    fun selectedLabel(): String {
        val vendor = selectedVendorId
        val product = selectedProductId
        val name = selectedDeviceName
        return if (vendor != null && product != null) {
            "Плоттер: $name / vendor=$vendor product=$product"
        } else {
            "Плоттер не выбран"
        }
    }
}
