/*
 * Sends short ASCII queries to a USB device over bulk transfers and returns each reply as text and
 * hex. readAll runs the fixed query list in order on the IO dispatcher, passing each query to
 * sendQueryAndRead. That method finds an interface with both an OUT and an IN endpoint, opens the
 * device, claims the interface, writes the query, then polls for the reply. Each query opens and
 * closes its own connection, so no connection is shared between calls. Exceptions are caught and
 * returned as a StatusResult with ok false and an error message.
 */
package com.solraria.app

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object PlotterStatusReader {

    /**
     * ok is true once the write succeeded and the read loop finished, even if nothing came back;
     * then responseText and responseHex are both empty.
     */
    data class StatusResult(
        val ok: Boolean,
        val command: String,
        val responseText: String,
        val responseHex: String,
        val error: String? = null
    )

    val DEFAULT_QUERIES = listOf(
        "OE;",
        "OS;",
        "OI;"
    )

    suspend fun readAll(
        usbManager: UsbManager,
        device: UsbDevice,
        onLog: (String) -> Unit = {}
    ): List<StatusResult> = withContext(Dispatchers.IO) {
        DEFAULT_QUERIES.map { query ->
            sendQueryAndRead(usbManager, device, query, onLog).also {
                // A 250 ms pause follows every query, including the last one.
                delay(250)
            }
        }
    }

    suspend fun sendQueryAndRead(
        usbManager: UsbManager,
        device: UsbDevice,
        query: String,
        onLog: (String) -> Unit = {}
    ): StatusResult = withContext(Dispatchers.IO) {
        // Declared outside the try so that finally can release and close whatever was acquired
        // before a failure.
        var conn: UsbDeviceConnection? = null
        var intf: UsbInterface? = null

        try {
            val endpointSet = findEndpoints(device)
                ?: return@withContext StatusResult(
                    ok = false,
                    command = query,
                    responseText = "",
                    responseHex = "",
                    error = "USB endpoints not found. Need OUT and IN endpoint."
                )

            intf = endpointSet.interfaceRef
            val outEp = endpointSet.outEndpoint
            val inEp = endpointSet.inEndpoint

            conn = usbManager.openDevice(device)
                ?: return@withContext StatusResult(false, query, "", "", "Cannot open USB device")

            // Passing true lets Android detach a kernel driver already bound to the interface.
            if (!conn.claimInterface(intf, true)) {
                return@withContext StatusResult(false, query, "", "", "Cannot claim USB interface")
            }

            onLog("SEND QUERY: $query")

            val bytes = query.toByteArray(Charsets.US_ASCII)
            val sent = conn.bulkTransfer(outEp, bytes, bytes.size, 3000)

            // A failed transfer returns a negative length, and zero bytes sent is also treated as
            // failure; a partial write is not checked.
            if (sent <= 0) {
                return@withContext StatusResult(false, query, "", "", "bulkTransfer OUT failed")
            }

            delay(300)

            val buffer = ByteArray(512)
            val all = mutableListOf<Byte>()

            // Poll the IN endpoint a fixed number of times, collecting whatever arrives
            repeat(6) {
                // Each read waits up to 600 ms. A silent device therefore costs about 3.6 s, and
                // six replies cost about 4.2 s including the 100 ms pauses.
                val len = conn.bulkTransfer(inEp, buffer, buffer.size, 600)
                if (len > 0) {
                    for (i in 0 until len) all.add(buffer[i])
                    delay(100)
                }
            }

            val responseBytes = all.toByteArray()
            // NUL bytes are removed before trimming, so zero padding does not appear in the text.
            val responseText = String(responseBytes, Charsets.US_ASCII)
                .replace("\u0000", "")
                .trim()

            val responseHex = responseBytes.joinToString(" ") {
                // The mask maps signed bytes to 0 to 255, so -1 prints as FF instead of a
                // sign-extended value.
                String.format("%02X", it.toInt() and 0xFF)
            }

            onLog("RESPONSE [$query]: text=[$responseText] hex=[$responseHex]")

            StatusResult(
                ok = true,
                command = query,
                responseText = responseText,
                responseHex = responseHex
            )

        } catch (e: Exception) {
            // e.message can be null, which leaves error null even though ok is false.
            StatusResult(
                ok = false,
                command = query,
                responseText = "",
                responseHex = "",
                error = e.message
            )
        } finally {
            // Each cleanup step has its own runCatching, so a failing release does not stop close
            // from running.
            runCatching {
                if (conn != null && intf != null) conn.releaseInterface(intf)
            }
            runCatching {
                conn?.close()
            }
        }
    }

    /**
     * Interfaces are scanned in index order and the first one with both directions is returned.
     * Within an interface, the last endpoint of each direction wins, and the endpoint type is not
     * checked.
     */
    private fun findEndpoints(device: UsbDevice): EndpointSet? {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)

            var outEp: UsbEndpoint? = null
            var inEp: UsbEndpoint? = null

            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)

                if (ep.direction == UsbConstants.USB_DIR_OUT) outEp = ep
                if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep
            }

            if (outEp != null && inEp != null) {
                return EndpointSet(intf, outEp, inEp)
            }
        }

        return null
    }

    private data class EndpointSet(
        val interfaceRef: UsbInterface,
        val outEndpoint: UsbEndpoint,
        val inEndpoint: UsbEndpoint
    )
}
