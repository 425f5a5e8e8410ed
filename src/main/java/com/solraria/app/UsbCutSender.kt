/*
 * Sends a prepared plotter job to a USB device through a bulk OUT endpoint, asking for USB
 * permission first when it is missing. cut prepares the bytes, takes the sending flag, then either
 * sends at once or parks the bytes in pendingJob and requests permission. The broadcast receiver
 * then starts the send or drops the job once the permission result arrives, so register must be
 * called before cut. sendNow writes the bytes in chunks, reports progress through onStatus and
 * errors through onError. It clears the sending flag in its finally block.
 */
package com.solraria.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbCutSender(
    private val context: Context,
    private val usbManager: UsbManager,
    private val onStatus: (String) -> Unit = {},
    private val onError: (String) -> Unit = {}
) {
    private val action = "${context.packageName}.USB_PERMISSION_CUT"
    // Set by cut. Cleared by sendNow's finally block, or by the receiver when permission is denied
    // or no job is waiting.
    private val sending = AtomicBoolean(false)
    // Holds the job only while a permission request is open. The sending flag blocks a second cut
    // in that time, so this single slot is not overwritten.
    private var pendingJob: ByteArray? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != action) return
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            // From API 33 the typed getParcelableExtra overload is used; older versions fall back
            // to the deprecated untyped one.
            val device = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }
            if (granted && device != null) {
                val job = pendingJob
                // The slot is cleared before sending, so a repeated grant broadcast finds it empty
                // and cannot send the same job twice.
                pendingJob = null
                if (job == null) {
                    sending.set(false)
                    onError("USB job empty after permission")
                    Log.e("CUT_USB", "job empty after permission")
                    return
                }
                // onReceive is not a coroutine, so the send is launched in a new IO scope that no
                // lifecycle owns or cancels.
                CoroutineScope(Dispatchers.IO).launch { sendNow(device, job) }
            } else {
                pendingJob = null
                sending.set(false)
                onError("USB permission denied")
                Log.e("CUT_USB", "permission denied")
            }
        }
    }

    fun register() {
        val filter = IntentFilter(action)
        // From API 33 a receiver for a custom action must declare whether it is exported; not
        // exported means other apps cannot deliver this action to it.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    // runCatching swallows the exception thrown when the receiver is not registered, and let {}
    // makes the function return Unit.
    fun unregister() = runCatching { context.unregisterReceiver(receiver) }.let {}

    suspend fun cut(device: UsbDevice, rawPlt: String, material: PlotterJobSanitizer.MaterialPreset = PlotterJobSanitizer.MaterialPreset.KEEP) {
        // The job is prepared before the duplicate check, so a blocked click still pays for
        // preparation.
        val job = PlotterJobSanitizer.prepareForCut(rawPlt, material, false)
        // compareAndSet lets exactly one caller move the flag from false to true; every concurrent
        // caller gets false and returns.
        if (!sending.compareAndSet(false, true)) {
            onStatus("Резка уже отправляется. Повторное нажатие заблокировано.")
            Log.w("CUT_USB", "blocked duplicate cut click")
            return
        }
        Log.d("CUT_USB", "job prepared bytes=${job.size}")
        onStatus("Подготовлено к отправке: ${job.size} байт")
        if (!usbManager.hasPermission(device)) {
            // The flag stays true while the user decides; the receiver either sends this job or
            // clears the flag.
            pendingJob = job
            // Setting the package makes the intent explicit. Android 12 and later require a
            // mutability flag: mutable, so the system can add the granted and device extras.
            val pi = PendingIntent.getBroadcast(context, 9917, Intent(action).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            onStatus("Подтвердите USB. После подтверждения резка начнётся сама.")
            Log.d("CUT_USB", "request USB permission")
            usbManager.requestPermission(device, pi)
            return
        }
        sendNow(device, job)
    }

    private suspend fun sendNow(device: UsbDevice, job: ByteArray) = withContext(Dispatchers.IO) {
        var connection: UsbDeviceConnection? = null
        var usbInterface: UsbInterface? = null
        try {
            // The interface found here is claimed below and released in finally.
            val found = findOut(device) ?: throw IllegalStateException("USB OUT endpoint not found")
            usbInterface = found.first
            val ep = found.second
            Log.d("CUT_USB", "device=${device.deviceName} vendor=${device.vendorId} product=${device.productId} endpointMax=${ep.maxPacketSize}")
            connection = usbManager.openDevice(device) ?: throw IllegalStateException("Cannot open USB device")
            // The true argument forces a claim, detaching a kernel driver that holds the
            // interface.
            if (!connection.claimInterface(usbInterface, true)) throw IllegalStateException("Cannot claim USB interface")
            val chunk = 2048
            val timeout = 10000
            val safetyDelayMs = 5L
            var offset = 0
            var total = 0
            val startedAt = System.currentTimeMillis()
            while (offset < job.size) {
                // For a 5000-byte job the requested sizes are 2048, 2048, then 904.
                val n = kotlin.math.min(chunk, job.size - offset)
                val sent = connection.bulkTransfer(ep, job, offset, n, timeout)
                if (sent <= 0) {
                    val error = "USB bulkTransfer failed: sent=$sent offset=$offset total=${job.size}"
                    Log.e("CUT_USB", error)
                    throw IllegalStateException(error)
                }
                // Offset moves by the count actually written, since bulkTransfer may write less
                // than n; zero or negative aborts the send.
                offset += sent
                total += sent
                // Report progress roughly every 64 KiB and at the end
                if (total % 65536 < chunk || total == job.size) {
                    // Multiplying by 100.0 works in Double, so large totals cannot overflow Int;
                    // 32768 of 65536 gives 50.
                    val percent = (total * 100.0 / job.size).toInt()
                    val progress = "Отправлено $total / ${job.size} байт ($percent%)"
                    Log.d("CUT_USB", progress)
                    onStatus(progress)
                }
                delay(safetyDelayMs)
            }
            val elapsed = System.currentTimeMillis() - startedAt
            if (total != job.size) {
                val error = "USB отправка неполная: $total / ${job.size}"
                Log.e("CUT_USB", error)
                throw IllegalStateException(error)
            }
            Log.d("CUT_USB", "bulkTransferTotal=$total bytes, elapsed=${elapsed}ms")
            delay(2500)
            val done = "Резка отправлена полностью: $total байт"
            onStatus(done)
            Log.d("CUT_USB", done)
        } catch (e: Exception) {
            val msg = "Ошибка USB: ${e.message}"
            onError(msg)
            Log.e("CUT_USB", msg, e)
        } finally {
            // Release and close are wrapped separately, so a failed release still lets the
            // connection close.
            runCatching {
                if (connection != null && usbInterface != null) {
                    connection.releaseInterface(usbInterface)
                    Log.d("CUT_USB", "releaseInterface ok")
                }
            }
            runCatching { connection?.close(); Log.d("CUT_USB", "connection close ok") }
            sending.set(false)
        }
    }

    // First OUT endpoint found on any interface of the device
    private fun findOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            for (j in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                if (endpoint.direction == UsbConstants.USB_DIR_OUT) return usbInterface to endpoint
            }
        }
        return null
    }
}
