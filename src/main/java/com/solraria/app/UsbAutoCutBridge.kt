/*
 * Runs one cut job at a time and obtains USB permission before handing bytes to sendPreparedBytes.
 * Callers first claim the shared sending flag with beginSending, then call
 * requestPermissionAndSend. That call sends at once when permission is already held. Otherwise it
 * registers a temporary receiver, asks the system for permission and blocks until the answer
 * arrives or 5 seconds pass. Every failure in the permission flow clears the flag through
 * endSending. Passing the job bytes to endSending also starts a cooldown that refuses an identical
 * job sent again soon after.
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
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object UsbAutoCutBridge {
    private const val ACTION_USB_PERMISSION = "com.solraria.app.USB_PERMISSION"
    private const val REQUEST_CODE = 9917
    /**
     * Window after a finished job during which the same bytes are refused, measured on the
     * elapsed-realtime clock.
     */
    private const val SAME_JOB_COOLDOWN_MS = 4_500L

    /**
     * Shared across threads; true from a successful beginSending until endSending.
     */
    private val sending = AtomicBoolean(false)
    private var permissionReceiver: BroadcastReceiver? = null
    private var pendingBytes: ByteArray? = null
    private var pendingDevice: UsbDevice? = null
    private var receiverRegistered = false
    @Volatile private var lastJobHash: Int = 0
    @Volatile private var lastFinishedAtMs: Long = 0L

    fun isSending(): Boolean = sending.get()

    /**
     * Returns true only if this call claimed the flag. Example: a job finished at 10,000 ms; the
     * same bytes again at 13,000 ms give 3,000 < 4,500 and are refused, while at 15,000 ms they
     * pass.
     */
    fun beginSending(jobBytes: ByteArray): Boolean {
        val now = SystemClock.elapsedRealtime()
        val hash = jobBytes.contentHashCode()
        if (sending.get()) return false
        if (lastJobHash == hash && now - lastFinishedAtMs < SAME_JOB_COOLDOWN_MS) return false
        // compareAndSet rather than set, so two callers that both passed the checks above cannot
        // both claim the job.
        return sending.compareAndSet(false, true)
    }

    /**
     * Must run off the main thread: a receiver registered without a Handler gets its broadcast on
     * the main thread, so awaiting there would hold back its own answer until the timeout.
     */
    fun requestPermissionAndSend(context: Context, usbManager: UsbManager, device: UsbDevice, bytes: ByteArray): CutResult {
        if (usbManager.hasPermission(device)) {
            pendingDevice = null
            pendingBytes = null
            val activityLikeContext = context.applicationContext
            return sendPreparedBytes(activityLikeContext, usbManager, device, bytes)
        }

        pendingDevice = device
        pendingBytes = bytes
        val latch = CountDownLatch(1)
        var permissionGranted = false
        var permissionDevice: UsbDevice? = null

        val permissionIntent = Intent(ACTION_USB_PERMISSION).apply {
            setPackage(context.packageName)
        }

        val localReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                permissionDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
                // Counted down after both writes, so the waiting thread sees permissionGranted and
                // permissionDevice once await returns.
                latch.countDown()
            }
        }

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(localReceiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(localReceiver, IntentFilter(ACTION_USB_PERMISSION))
            }
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // Uses a fixed request code with FLAG_UPDATE_CURRENT, so repeated calls reuse one
            // PendingIntent. Mutable, so the system can add the granted and device extras.
            val pi = PendingIntent.getBroadcast(context.applicationContext, REQUEST_CODE, permissionIntent, piFlags)
            usbManager.requestPermission(device, pi)
            // Blocks up to 5 seconds waiting for the permission broadcast.
            val answered = latch.await(5, TimeUnit.SECONDS)
            pendingDevice = null
            pendingBytes = null
            if (!answered) {
                // Called without job bytes, so the flag clears but no cooldown is recorded and the
                // same job can be retried at once.
                endSending()
                CutResult(
                    false,
                    "Android не выдал USB-доступ за 5 секунд. Рез НЕ списан. Закрой FILMCUT из последних приложений, отключи/подключи USB и выбери ФИЛМКАТ в окне доступа."
                )
            } else {
                // Falls back to the requested device when the broadcast carries no device extra.
                val dev = permissionDevice ?: device
                if (!permissionGranted) {
                    endSending()
                    CutResult(false, "USB-доступ к плоттеру не разрешён. Рез НЕ списан. При подключении USB выбери ФИЛМКАТ и нажми Разрешить.")
                } else {
                    sendPreparedBytes(context.applicationContext, usbManager, dev, bytes)
                }
            }
        } catch (e: Exception) {
            endSending()
            CutResult(false, "Ошибка запроса USB-доступа:\n${e.message}")
        } finally {
            // Runs on every outcome so no receiver lingers; runCatching absorbs the exception
            // thrown if registration itself had failed.
            runCatching { context.applicationContext.unregisterReceiver(localReceiver) }
            pendingDevice = null
            pendingBytes = null
        }
    }

    /**
     * Only a call with job bytes stamps the hash and finish time that beginSending checks; without
     * them it just releases the flag.
     */
    fun endSending(jobBytes: ByteArray? = null) {
        if (jobBytes != null) {
            lastJobHash = jobBytes.contentHashCode()
            lastFinishedAtMs = SystemClock.elapsedRealtime()
        }
        sending.set(false)
    }
}
