/*
 * Remembers one chosen USB plotter by vendor ID, product ID and device name in SharedPreferences,
 * finds it again among attached devices, describes it for display, and checks or requests USB
 * access to it. Both save methods write all three keys; reading code treats a missing ID, returned
 * as -1, as "nothing selected". Lookups first require the same name and otherwise accept any
 * attached device with the same IDs, so a device that reappears under another name is still found.
 */
package com.solraria.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

object PlotterDeviceManager {

    private const val PREFS = "plotter_device_manager"
    private const val KEY_VENDOR = "vendor"
    private const val KEY_PRODUCT = "product"
    private const val KEY_NAME = "name"

    /**
     * Overwrites any previous selection.
     */
    fun saveSelectedDevice(context: Context, device: UsbDevice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_VENDOR, device.vendorId)
            .putInt(KEY_PRODUCT, device.productId)
            .putString(KEY_NAME, device.deviceName)
            .apply()
    }

    /**
     * Returns false and leaves the stored selection unchanged when nothing matches. A null
     * deviceName matches on IDs alone; among several equal devices the first in deviceList order
     * wins.
     */
    fun saveSelectedByIds(context: Context, vendorId: Int, productId: Int, deviceName: String? = null): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId && (deviceName == null || it.deviceName == deviceName)
        } ?: usbManager.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        }
        if (device == null) return false
        saveSelectedDevice(context, device)
        return true
    }

    /**
     * Removes all keys, so findSavedDevice returns null and the info text reports that no plotter
     * is selected.
     */
    fun clearSelectedDevice(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun findSavedDevice(context: Context): UsbDevice? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val vendorId = prefs.getInt(KEY_VENDOR, -1)
        val productId = prefs.getInt(KEY_PRODUCT, -1)
        val deviceName = prefs.getString(KEY_NAME, null)

        // Either ID being absent means no selection was saved.
        if (vendorId == -1 || productId == -1) return null

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        // Exact match first, then IDs only. If no name was stored, the first search finds nothing
        // and the fallback decides.
        return usbManager.deviceList.values.firstOrNull { device ->
            device.vendorId == vendorId &&
                device.productId == productId &&
                device.deviceName == deviceName
        } ?: usbManager.deviceList.values.firstOrNull { device ->
            device.vendorId == vendorId &&
                device.productId == productId
        }
    }

    /**
     * Example: vendor 10 and product 20 saved with no name, device attached, gives "Выбран
     * плоттер: VID=10 PID=20", a newline, then "Статус: подключён".
     */
    fun getSelectedDeviceInfo(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val vendorId = prefs.getInt(KEY_VENDOR, -1)
        val productId = prefs.getInt(KEY_PRODUCT, -1)
        val savedName = prefs.getString(KEY_NAME, "") ?: ""

        return if (vendorId != -1 && productId != -1) {
            // Also counts as connected when only the IDs match.
            val connected = findSavedDevice(context) != null
            buildString {
                append("Выбран плоттер: ")
                append("VID=").append(vendorId)
                append(" PID=").append(productId)
                if (savedName.isNotBlank()) append("\n").append(savedName)
                append("\n")
                append(if (connected) "Статус: подключён" else "Статус: не подключён")
            }
        } else {
            "Плоттер не выбран"
        }
    }

    fun hasPermission(context: Context, device: UsbDevice): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        return usbManager.hasPermission(device)
    }

    /**
     * Returns at once; the user's answer arrives later as a broadcast for ACTION_USB_PERMISSION.
     */
    fun requestPermission(context: Context, device: UsbDevice) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Newer Android releases reject PendingIntents created without an explicit mutability
        // flag. It is mutable so that the system can add the device and granted extras.
        val flags = PendingIntent.FLAG_MUTABLE
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags
        )
        usbManager.requestPermission(device, permissionIntent)
    }
}
