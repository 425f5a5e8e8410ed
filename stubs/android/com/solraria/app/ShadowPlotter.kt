// Stand-in for the USB cutting plotter, a device, and for Android's USB access dialog: used by the tests and by the start command's -Dplotter=1.
package com.solraria.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

/**
 * A USB plotter on Robolectric's UsbManager. The connection keeps every byte the app
 * writes to the plotter's bulk OUT endpoint in [received], and answers a status query written
 * there with its line of [answers] on the IN endpoint.
 */
@Implements(UsbDeviceConnection::class)
class ShadowPlotter : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        synchronized(received) {
            if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                val answer = pendingAnswer ?: return -1
                pendingAnswer = null
                answer.copyInto(buffer, offset)
                return answer.size
            }
            received.write(buffer, offset, length)
            pendingAnswer = answers[String(buffer, offset, length, Charsets.US_ASCII)]?.toByteArray(Charsets.US_ASCII)
        }
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    companion object {
        val received = ByteArrayOutputStream()
        val answers = mapOf("OE;" to "0\r", "OS;" to "8\r", "OI;" to "CE6000-40\r")
        private var pendingAnswer: ByteArray? = null

        /** The app's last request for USB access, waiting for the user's answer. */
        var permissionRequest: PendingIntent? = null

        /** The user taps Allow: Android grants access and answers through the app's PendingIntent. */
        fun allow(context: Context, device: UsbDevice) {
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            permissionRequest!!.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }

        fun sentText(): String = synchronized(received) { received.toString(Charsets.US_ASCII.name()) }

        /** Width and height in HP-GL units (40 per mm) of everything sent so far. */
        fun sentSize(): Pair<Float, Float> {
            val points = parseHpglPreviewPoints(sentText().toByteArray())
            return (points.maxOf { it.x } - points.minOf { it.x }) to (points.maxOf { it.y } - points.minOf { it.y })
        }

        fun attach(context: Context, productId: Int = 4400, permitted: Boolean = true, save: Boolean = true): UsbDevice {
            synchronized(received) { received.reset() }
            // UsbAutoCutBridge remembers the last job across tests, whose clocks each start afresh:
            // an empty job takes its place, so no real job counts as repeated.
            UsbAutoCutBridge.endSending(ByteArray(0))
            val endpoint = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            val inEndpoint = UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
            val usbInterface = UsbInterface(0, 0, "plotter", 7, 1, 2).apply { setEndpoints(arrayOf(endpoint, inEndpoint)) }
            val configuration = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 2893, productId, 7, 1, 2, "Graphtec", "CE6000-40", "1.0",
                arrayOf(configuration), "", false, false, false, false, false
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "0001"
            })
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
            if (save) PlotterDeviceManager.saveSelectedDevice(context, device)
            return device
        }
    }
}

/** Android's USB access dialog: it keeps the app's request until the test answers with [ShadowPlotter.allow]. */
@Implements(UsbManager::class)
class ShadowUsbAccessDialog : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        ShadowPlotter.permissionRequest = pendingIntent
    }
}
