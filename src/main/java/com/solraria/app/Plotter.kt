/*
 * Builds, reshapes and sends HP-GL cut programs for a USB cutter, and prints the matching skin
 * artwork. Imported SVG, PLT or HPGL files and generated shapes all become HP-GL text at 40
 * plotter units per millimetre. Most later steps re-read that text with near-identical PU/PD
 * regexes, so a coordinate reaches the cutter only in the command, number, separator, number,
 * semicolon form those regexes accept. sendPltToUsbPlotter reformats the bytes, reserves the job
 * with UsbAutoCutBridge.beginSending and looks up the saved device; it then either hands off to a
 * permission request or calls sendPreparedBytes, whose finally block always ends the reservation.
 * Cut settings and the language choice share one SharedPreferences file. The print helpers draw a
 * bitmap onto a one-page PDF through the Android print framework, and the masked print places the
 * skin at the same millimetre offset that buildSkinCutHpglWithPrintOffset uses by default.
 */
package com.solraria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

var usbPermissionRequested = false
private fun writePlotterEntryDebugFile(
    context: Context,
    title: String,
    text: String
): String {
    return try {
        val stamp = SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss",
            Locale.US
        ).format(Date())

        val safeTitle = title.replace(Regex("[^A-Za-z0-9_\\-]"), "_")

        val dir = File(context.getExternalFilesDir(null), "plotter_entry_debug")
        dir.mkdirs()

        val file = File(dir, "${safeTitle}_$stamp.txt")
        file.writeText(text, Charsets.UTF_8)

        file.absolutePath
    } catch (e: Exception) {
        "plotter_entry_debug_error: ${e.javaClass.simpleName}: ${e.message}"
    }
}

/**
 * A null device gives the single line device=null; otherwise it gives seven key=value lines, each
 * ending in a newline, which feed the debug report built in sendPltToUsbPlotter.
 */
private fun describeDeviceShort(
    device: UsbDevice?
): String {
    if (device == null) {
        return "device=null"
    }

    return buildString {
        appendLine("deviceName=${device.deviceName}")
        appendLine("vendorId=${device.vendorId}")
        appendLine("productId=${device.productId}")
        appendLine("class=${device.deviceClass}")
        appendLine("subclass=${device.deviceSubclass}")
        appendLine("protocol=${device.deviceProtocol}")
        appendLine("interfaceCount=${device.interfaceCount}")
    }
}

/**
 * Missing keys fall back to speed 20, force 18 and one pass. Stored values come back unclamped, so
 * only values written through saveCutSettings are sure to sit in its ranges.
 */
fun loadCutSettings(
    context: Context
): CutSettings {
    val prefs = context.getSharedPreferences(PLOTTER_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)

    return CutSettings(
        speed = prefs.getInt(PLOTTER_SPEED_KEY, 20),
        force = prefs.getInt(PLOTTER_FORCE_KEY, 18),
        passes = prefs.getInt(PLOTTER_PASSES_KEY, 1)
    )
}

/**
 * Clamps before storing: speed to 1..60, force to 1..33 and passes to 1..2, so passes = 3 is saved
 * as 2 and speed = 0 as 1. apply() writes to disk in the background but updates the in-memory
 * preferences at once, so an immediate loadCutSettings already sees the new values.
 */
fun saveCutSettings(
    context: Context,
    speed: Int,
    force: Int,
    passes: Int
) {
    context
        .getSharedPreferences(PLOTTER_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putInt(PLOTTER_SPEED_KEY, speed.coerceIn(1, 60))
        .putInt(PLOTTER_FORCE_KEY, force.coerceIn(1, 33))
        .putInt(PLOTTER_PASSES_KEY, passes.coerceIn(1, 2))
        .apply()
}

fun cutSettingsInfoText(
    settings: CutSettings
): String {
    return "Скорость: ${settings.speed} | Давление на плоттере вручную: ${settings.force} | Проходов: ${settings.passes}"
}

/**
 * When horizontal is true, turns the drawing a quarter turn: each PU/PD point becomes x' = (y -
 * minY) + 100 and y' = (maxX - x) + 100, so the lowest corner of the result sits 100 units from
 * the origin. For points (0,0), (400,0) and (400,200), maxX = 400 and minY = 0, giving (100,500),
 * (100,100) and (300,100). Text the regex does not match, such as a bare PU; or other commands,
 * stays in place.
 */
fun applyCutOrientationToHpgl(
    bytes: ByteArray,
    horizontal: Boolean
): ByteArray {
    if (!horizontal) {
        return bytes
    }

    val hpgl = bytes.toString(Charsets.UTF_8)
    // Accepts either case, optional whitespace, and a single comma or whitespace character between
    // the numbers, so PD100,200; and pd 100 200 ; both match. Rewritten commands come out
    // uppercased and comma-separated, with no spaces.
    val pointRegex = Regex("""(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;""", RegexOption.IGNORE_CASE)

    val points = pointRegex.findAll(hpgl).mapNotNull { match ->
        val x = match.groupValues[2].toIntOrNull()
        val y = match.groupValues[3].toIntOrNull()

        if (x == null || y == null) {
            null
        } else {
            x to y
        }
    }.toList()

    // With no coordinates there is nothing to rotate, and the maxOf and minOf calls below would
    // throw on an empty list.
    if (points.isEmpty()) {
        return bytes
    }

    val maxX = points.maxOf { it.first }
    val minY = points.minOf { it.second }
    val margin = 100

    val rotated = pointRegex.replace(hpgl) { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val oldX = match.groupValues[2].toIntOrNull() ?: 0
        val oldY = match.groupValues[3].toIntOrNull() ?: 0

        val newX = (oldY - minY) + margin
        val newY = (maxX - oldX) + margin

        "$command$newX,$newY;"
    }

    return rotated.toByteArray(Charsets.UTF_8)
}

/**
 * Reads the saved settings and rewrites the header. Every IN;, VS<n>; and SP0; in the input is
 * removed, in any case, and then IN; and VS<speed>; are put in front, so the program carries
 * exactly one speed command. Force is not written into the program; cutSettingsInfoText presents
 * it as a value set on the cutter by hand.
 */
fun applyCutSettingsToHpgl(
    context: Context,
    bytes: ByteArray
): ByteArray {
    val settings = loadCutSettings(context)
    val original = bytes.toString(Charsets.UTF_8)

    val withoutInit = original
        .replace(Regex("""IN\s*;""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""VS\s*\d+\s*;""", RegexOption.IGNORE_CASE), "")
        .replace(Regex("""SP0\s*;""", RegexOption.IGNORE_CASE), "")

    val withSettings = buildString {
        append("IN;\r\n")
        append("VS${settings.speed};\r\n")
        append(withoutInit)
    }

    // With two passes, makeDoubleCutHpglBytes rebuilds the program from its coordinate commands
    // under its own header, which keeps the VS set here.
    return if (settings.passes <= 1) {
        withSettings.toByteArray(Charsets.UTF_8)
    } else {
        makeDoubleCutHpglBytes(withSettings.toByteArray(Charsets.UTF_8))
    }
}

/**
 * Returns the auto constant when nothing is stored; the elvis operator covers the nullable return
 * type of getString.
 */
fun loadPlotterLanguage(
    context: Context
): String {
    return context
        .getSharedPreferences(PLOTTER_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PLOTTER_LANGUAGE_KEY, PLOTTER_LANGUAGE_AUTO)
        ?: PLOTTER_LANGUAGE_AUTO
}

/**
 * Stores the string as given, with no check against the language constants.
 */
fun savePlotterLanguage(
    context: Context,
    language: String
) {
    context
        .getSharedPreferences(PLOTTER_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(PLOTTER_LANGUAGE_KEY, language)
        .apply()
}

/**
 * Looks only at the first device that detectPlotters returns. It answers GPGL when that device's
 * display name contains the substring tested here; no device, or any other name, gives HPGL.
 */
fun detectAutoPlotterLanguage(
    context: Context
): String {
    val plotter = getMainDetectedPlotter(context)

    return if (plotter?.name?.contains("CAMEO", ignoreCase = true) == true) {
        PLOTTER_LANGUAGE_GPGL
    } else {
        PLOTTER_LANGUAGE_HPGL
    }
}

fun activePlotterLanguage(
    context: Context
): String {
    return PLOTTER_LANGUAGE_HPGL
}

fun convertHpglToGpglBronoskins(
    bytes: ByteArray
): ByteArray {
    return bytes
}

fun prepareBytesForSelectedPlotterLanguage(
    context: Context,
    bytes: ByteArray
): ByteArray {
    return bytes
}

fun plotterLanguageInfoText(
    context: Context
): String {
    val selected = loadPlotterLanguage(context)
    val active = activePlotterLanguage(context)

    return "Выбран режим: $selected\nАктивная отправка: $active"
}
/**
 * Reports every attached USB device, not only cutters. The display name comes from the first
 * matching vendor/product-id branch, the mode string comes from that name, and the status comes
 * from hasPermission at the moment of the call. Any exception yields an empty list, which looks
 * the same to callers as having no devices.
 */
fun detectPlotters(
    context: Context
): List<DetectedPlotter> {
    return try {
        val usbManager = context.getSystemService(UsbManager::class.java)

        // UsbManager.deviceList is a HashMap, so the order of this list is not defined when
        // several devices are attached. That order also decides which device
        // getMainDetectedPlotter treats as first.
        usbManager.deviceList.values.map { device ->
            val name = when {
                device.vendorId == 2893 &&
                        device.productId == 4400 ->
                    "Graphtec CE6000-40"

                device.vendorId == 2893 ->
                    "Graphtec"

                device.vendorId == 2907 ->
                    "Silhouette / CAMEO"

                device.vendorId == 2893 ->
                    "Silhouette / CAMEO"

                else ->
                    "Неизвестный USB-плоттер"
            }

            // Each name produced above maps to one mode. Names that match neither substring,
            // including the unknown-device fallback, report AUTO.
            val language = when {
                name.contains("Graphtec", ignoreCase = true) -> "HP-GL"
                name.contains("CAMEO", ignoreCase = true) -> "GPGL / HP-GL"
                else -> "AUTO"
            }

            DetectedPlotter(
                name = name,
                mode = language,
                vendorId = device.vendorId,
                productId = device.productId,
                deviceName = device.deviceName,
                status =
                    if (usbManager.hasPermission(device)) {
                        "USB доступ разрешён"
                    } else {
                        "Нужно разрешение USB"
                    }
            )
        }

    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Returns null when no device is attached or when detection threw.
 */
fun getMainDetectedPlotter(
    context: Context
): DetectedPlotter? {
    return detectPlotters(context).firstOrNull()
}

/**
 * Draws a closed square of sizeMm millimetres with its corner 100 units (2.5 mm) from the origin,
 * at 40 units per millimetre. The default 10 mm gives 400 units and the corners (100,100),
 * (500,100), (500,500), (100,500), then back to (100,100). The fixed VS20 header ignores the saved
 * cut settings unless the bytes later pass through applyCutSettingsToHpgl.
 */
fun generateTestSquareHpgl(
    sizeMm: Int = 10
): ByteArray {
    val unitsPerMm = 40
    val size = sizeMm * unitsPerMm
    val start = 100

    val hpgl = buildString {
        append("IN;\r\n")
        append("VS20;\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        append("PU$start,$start;\r\n")
        append("PD${start + size},$start;\r\n")
        append("PD${start + size},${start + size};\r\n")
        append("PD$start,${start + size};\r\n")
        append("PD$start,$start;\r\n")

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return hpgl.toByteArray(Charsets.UTF_8)
}
/**
 * Builds a plain-text listing of each USB device with its interfaces and endpoints. It returns a
 * message instead when there are no devices or when the lookup throws.
 */
fun debugUsb(context: Context): String {
    return try {
        val usbManager = context.getSystemService(UsbManager::class.java)
        val devices = usbManager.deviceList.values.toList()

        // This return leaves the whole function and skips buildString, because it sits directly in
        // the function body inside try.
        if (devices.isEmpty()) {
            return "USB устройств не найдено"
        }

        buildString {
            devices.forEach { device ->
                appendLine("USB DEVICE")
                appendLine("Vendor ID: ${device.vendorId}")
                appendLine("Product ID: ${device.productId}")
                appendLine("Device Name: ${device.deviceName}")
                appendLine("Interface Count: ${device.interfaceCount}")
                appendLine()

                for (i in 0 until device.interfaceCount) {
                    val usbInterface = device.getInterface(i)

                    appendLine("INTERFACE $i")
                    appendLine("Endpoint Count: ${usbInterface.endpointCount}")

                    for (j in 0 until usbInterface.endpointCount) {
                        val endpoint = usbInterface.getEndpoint(j)
                        // Any direction other than OUT is labelled IN; the USB constants define
                        // only these two directions.
                        val direction = if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                            "OUT"
                        } else {
                            "IN"
                        }

                        val type = when (endpoint.type) {
                            UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "CONTROL"
                            UsbConstants.USB_ENDPOINT_XFER_ISOC -> "ISO"
                            UsbConstants.USB_ENDPOINT_XFER_BULK -> "BULK"
                            UsbConstants.USB_ENDPOINT_XFER_INT -> "INTERRUPT"
                            else -> "UNKNOWN"
                        }

                        appendLine(
                            "Endpoint $j | Type: $type | Direction: $direction"
                        )
                    }

                    appendLine()
                }

                appendLine("--------------------------")
                appendLine()
            }
        }
    } catch (e: Exception) {
        "Ошибка диагностики USB:\n${e.message}"
    }
}

/**
 * Filters a fixed catalogue by an exact, case-sensitive brand string and returns the model names
 * in table order. An unknown brand, or different capitalisation, gives an empty list. The list is
 * rebuilt on every call.
 */
fun getModelsForBrand(
    brand: String
): List<String> {
    val allModels = listOf(
        DeviceModel("AGM", "AGM A8"),
        DeviceModel("AGM", "AGM A9"),
        DeviceModel("AGM", "AGM G3"),
        DeviceModel("AGM", "AGM Glory G1"),
        DeviceModel("AGM", "AGM Guardian G2"),
        DeviceModel("AGM", "AGM H5"),
        DeviceModel("AGM", "AGM H5 Pro"),
        DeviceModel("AGM", "AGM H6"),
        DeviceModel("AGM", "AGM X3"),
        DeviceModel("AGM", "AGM X6"),
        DeviceModel("Apple", "iPhone 4"),
        DeviceModel("Apple", "iPhone 5C"),
        DeviceModel("Apple", "iPhone 5SE"),
        DeviceModel("Apple", "iPhone 6"),
        DeviceModel("Apple", "iPhone 6 Plus"),
        DeviceModel("Apple", "iPhone 7"),
        DeviceModel("Apple", "iPhone 7 Plus"),
        DeviceModel("Apple", "iPhone 8"),
        DeviceModel("Apple", "iPhone 8 Plus"),
        DeviceModel("Apple", "iPhone SE (2020-2022)"),
        DeviceModel("Apple", "iPhone X"),
        DeviceModel("Apple", "iPhone Xr"),
        DeviceModel("Apple", "iPhone Xs"),
        DeviceModel("Apple", "iPhone Xs Max"),
        DeviceModel("Apple", "iPhone 11"),
        DeviceModel("Apple", "iPhone 11 Pro"),
        DeviceModel("Apple", "iPhone 11 Pro Max"),
        DeviceModel("Apple", "iPhone 12"),
        DeviceModel("Apple", "iPhone 12 mini"),
        DeviceModel("Apple", "iPhone 12 Pro"),
        DeviceModel("Apple", "iPhone 12 Pro Max"),
        DeviceModel("Apple", "iPhone 13"),
        DeviceModel("Apple", "iPhone 13 mini"),
        DeviceModel("Apple", "iPhone 13 Pro"),
        DeviceModel("Apple", "iPhone 13 Pro Max"),
        DeviceModel("Apple", "iPhone 14"),
        DeviceModel("Apple", "iPhone 14 Plus"),
        DeviceModel("Apple", "iPhone 14 Pro"),
        DeviceModel("Apple", "iPhone 14 Pro Max"),
        DeviceModel("Apple", "iPhone 15"),
        DeviceModel("Apple", "iPhone 15 Plus"),
        DeviceModel("Apple", "iPhone 15 Pro"),
        DeviceModel("Apple", "iPhone 15 Pro Max"),
        DeviceModel("Apple", "iPhone 16"),
        DeviceModel("Apple", "iPhone 16 Plus"),
        DeviceModel("Apple", "iPhone 16 Pro"),
        DeviceModel("Apple", "iPhone 16 Pro Max"),
        DeviceModel("Apple", "iPhone 17"),
        DeviceModel("Apple", "iPhone 17 Air"),
        DeviceModel("Apple", "iPhone 17 Pro"),
        DeviceModel("Apple", "iPhone 17 Pro Max"),
        DeviceModel("Asus", "Asus FE 170"),
        DeviceModel("Asus", "Asus FE 380"),
        DeviceModel("Asus", "Asus ROG Phone"),
        DeviceModel("Asus", "Asus ROG Phone 5"),
        DeviceModel("Asus", "Asus ROG Phone 6"),
        DeviceModel("Asus", "Asus ROG Phone 7"),
        DeviceModel("Asus", "Asus ROG Phone 7 Ultimate"),
        DeviceModel("Asus", "Asus ROG Phone 8"),
        DeviceModel("Asus", "Asus ROG Phone 8 Pro"),
        DeviceModel("Asus", "Asus ROG Phone 9"),
        DeviceModel("Asus", "Asus ROG Phone 9 Pro"),
        DeviceModel("Asus", "Asus ROG Phone II"),
        DeviceModel("Asus", "Asus ROG Phone III"),
        DeviceModel("Asus", "Asus Smartphone for Snapdragon Insiders (1007d)"),
        DeviceModel("Asus", "Asus ZenFone 10"),
        DeviceModel("Asus", "Asus ZenFone 2 Laser (ZE500KL)"),
        DeviceModel("Asus", "Asus ZenFone 3 (ZE552kl)"),
        DeviceModel("Asus", "Asus ZenFone 4 Max (ZC520KL)"),
        DeviceModel("Asus", "Asus ZenFone 5"),
        DeviceModel("Asus", "Asus ZenFone 5 Lite (ZC600KL)"),
        DeviceModel("Asus", "Asus ZenFone 6"),
        DeviceModel("Asus", "Asus ZenFone 7 Pro"),
        DeviceModel("Asus", "Asus ZenFone 8"),
        DeviceModel("Asus", "Asus ZenFone 8 Flip"),
        DeviceModel("Asus", "Asus ZenFone Go (ZB552KL)"),
        DeviceModel("Asus", "Asus ZenFone Max M1 (ZB555KL)"),
        DeviceModel("Asus", "Asus ZenFone Max M2"),
        DeviceModel("Asus", "Asus ZenFone Max Plus (m1) ZB570TL"),
        DeviceModel("Asus", "Asus ZenFone Max Pro M1"),
        DeviceModel("Asus", "Asus ZenFone Max Pro M2"),
        DeviceModel("Asus", "Asus Zenfone 11 Ultra"),
        DeviceModel("Asus", "Asus Zenfone 3 max (ZC520TL)"),
        DeviceModel("Asus", "Asus Zenfone 4 (ZE554KL)"),
        DeviceModel("Asus", "Asus Zenfone 4 max (ZC554KL)"),
        DeviceModel("Asus", "Asus Zenfone 9"),
        DeviceModel("Asus", "Asus Zenfone Live L1"),
        DeviceModel("BlackBerry", "BlackBerry (DTEK50)"),
        DeviceModel("BlackBerry", "BlackBerry (DTEK60)"),
        DeviceModel("BlackBerry", "BlackBerry Evolve (BG100-1)"),
        DeviceModel("BlackBerry", "BlackBerry Key1"),
        DeviceModel("BlackBerry", "BlackBerry Key2"),
        DeviceModel("BlackBerry", "BlackBerry Motion"),
        DeviceModel("BlackBerry", "BlackBerry Passport"),
        DeviceModel("BlackBerry", "BlackBerry Priv"),
        DeviceModel("BlackBerry", "BlackBerry Z30"),
        DeviceModel("Blackview", "Blackview Hero 10"),
        DeviceModel("Blackview", "Blackview A100"),
        DeviceModel("Blackview", "Blackview A200 Pro"),
        DeviceModel("Blackview", "Blackview A60"),
        DeviceModel("Blackview", "Blackview A80"),
        DeviceModel("Blackview", "Blackview A80 Pro"),
        DeviceModel("Blackview", "Blackview BL5000"),
        DeviceModel("Blackview", "Blackview BL6000 Pro"),
        DeviceModel("Blackview", "Blackview BL8000"),
        DeviceModel("Blackview", "Blackview BL8800 Pro"),
        DeviceModel("Blackview", "Blackview BL9000"),
        DeviceModel("Blackview", "Blackview BL9000 Pro"),
        DeviceModel("Blackview", "Blackview BV4800"),
        DeviceModel("Blackview", "Blackview BV4900 Pro"),
        DeviceModel("Blackview", "Blackview BV5100"),
        DeviceModel("Blackview", "Blackview BV5200"),
        DeviceModel("Blackview", "Blackview BV5300"),
        DeviceModel("Blackview", "Blackview BV5300 Pro"),
        DeviceModel("Blackview", "Blackview BV5500"),
        DeviceModel("Blackview", "Blackview BV5800"),
        DeviceModel("Blackview", "Blackview BV5900"),
        DeviceModel("Blackview", "Blackview BV6200 Pro"),
        DeviceModel("Blackview", "Blackview BV6300"),
        DeviceModel("Blackview", "Blackview BV6600"),
        DeviceModel("Blackview", "Blackview BV6800 Pro"),
        DeviceModel("Blackview", "Blackview BV6900"),
        DeviceModel("Blackview", "Blackview BV7000"),
        DeviceModel("Blackview", "Blackview BV7100"),
        DeviceModel("Blackview", "Blackview BV7200"),
        DeviceModel("Blackview", "Blackview BV7300"),
        DeviceModel("Blackview", "Blackview BV7300 Pro"),
        DeviceModel("Blackview", "Blackview BV8000 Pro"),
        DeviceModel("Blackview", "Blackview BV8200"),
        DeviceModel("Blackview", "Blackview BV8800"),
        DeviceModel("Blackview", "Blackview BV8900"),
        DeviceModel("Blackview", "Blackview BV9000 Pro"),
        DeviceModel("Blackview", "Blackview BV9100"),
        DeviceModel("Blackview", "Blackview BV9200"),
        DeviceModel("Blackview", "Blackview BV9300"),
        DeviceModel("Blackview", "Blackview BV9300 Pro"),
        DeviceModel("Blackview", "Blackview BV9500"),
        DeviceModel("Blackview", "Blackview BV9500 Plus"),
        DeviceModel("Blackview", "Blackview BV9500 Pro"),
        DeviceModel("Blackview", "Blackview BV9600"),
        DeviceModel("Blackview", "Blackview BV9700 Pro"),
        DeviceModel("Blackview", "Blackview BV9800"),
        DeviceModel("Blackview", "Blackview BV9900 (e)"),
        DeviceModel("Blackview", "Blackview Max 1"),
        DeviceModel("Blackview", "Blackview N6000SE"),
        DeviceModel("Blackview", "Blackview Shark 8"),
        DeviceModel("Google", "Google Nexus 5"),
        DeviceModel("Google", "Google Pixel 10"),
        DeviceModel("Google", "Google Pixel 10 Pro"),
        DeviceModel("Google", "Google Pixel 10 Pro Fold"),
        DeviceModel("Google", "Google Pixel 10 Pro XL"),
        DeviceModel("Google", "Google Pixel 10a"),
        DeviceModel("Google", "Google Pixel 2"),
        DeviceModel("Google", "Google Pixel 2 XL"),
        DeviceModel("Google", "Google Pixel 3"),
        DeviceModel("Google", "Google Pixel 3 XL"),
        DeviceModel("Google", "Google Pixel 3A"),
        DeviceModel("Google", "Google Pixel 3A XL"),
        DeviceModel("Google", "Google Pixel 4"),
        DeviceModel("Google", "Google Pixel 4 XL"),
        DeviceModel("Google", "Google Pixel 4A"),
        DeviceModel("Google", "Google Pixel 4A 5G"),
        DeviceModel("Google", "Google Pixel 5"),
        DeviceModel("Google", "Google Pixel 5A 5G"),
        DeviceModel("Google", "Google Pixel 6"),
        DeviceModel("Google", "Google Pixel 6 Pro"),
        DeviceModel("Google", "Google Pixel 6a"),
        DeviceModel("Google", "Google Pixel 7"),
        DeviceModel("Google", "Google Pixel 7 Pro"),
        DeviceModel("Google", "Google Pixel 7a"),
        DeviceModel("Google", "Google Pixel 8"),
        DeviceModel("Google", "Google Pixel 8 Pro"),
        DeviceModel("Google", "Google Pixel 8a"),
        DeviceModel("Google", "Google Pixel 9"),
        DeviceModel("Google", "Google Pixel 9 Pro"),
        DeviceModel("Google", "Google Pixel 9 Pro XL"),
        DeviceModel("Google", "Google Pixel 9a"),
        DeviceModel("Google", "Google Pixel Fold"),
        DeviceModel("Google", "Google Pixel Fold 9")
    )

    return allModels
        .filter { it.brand == brand }
        .map { it.name }
}

/**
 * Non-negative values get an explicit plus sign, so 1.5 and -2.0 read as +1.5 and -2.0. The
 * numbers come from Float.toString, so whole values keep a trailing .0.
 */
fun formatAdjustmentText(
    widthMm: Float,
    heightMm: Float
): String {
    val width = if (widthMm >= 0f) "+${widthMm}" else "$widthMm"
    val height = if (heightMm >= 0f) "+${heightMm}" else "$heightMm"

    return "Подгонка: ширина $width мм, высота $height мм"
}

/**
 * Scales the drawing about the centre of its bounding box, so its width grows by widthAdjustMm and
 * its height by heightAdjustMm. With X from 100 to 900 (800 units, 20 mm) and +2 mm, the target is
 * 880 units, scaleX = 1.1 and the centre is 500, so x = 900 becomes 940 and x = 100 becomes 60. If
 * both adjustments are zero, or no coordinate matches, the text comes back unchanged.
 */
fun applyMmAdjustmentsToHpgl(
    hpgl: String,
    widthAdjustMm: Float,
    heightAdjustMm: Float
): String {
    if (widthAdjustMm == 0f && heightAdjustMm == 0f) {
        return hpgl
    }

    val unitsPerMm = 40f

    // Stricter than the other coordinate regexes here: uppercase only, and no space between the
    // command and the first number. It does allow one or more commas or spaces between the two
    // numbers. Commands written any other way are left unscaled in the output.
    val regex = Regex("""(PU|PD)(-?\d+)[,\s]+(-?\d+);""")
    val matches = regex.findAll(hpgl).toList()

    if (matches.isEmpty()) {
        return hpgl
    }

    val points = matches.map { match ->
        val x = match.groupValues[2].toInt()
        val y = match.groupValues[3].toInt()
        x to y
    }

    val minX = points.minOf { it.first }
    val maxX = points.maxOf { it.first }
    val minY = points.minOf { it.second }
    val maxY = points.maxOf { it.second }

    // A flat drawing, where all X are equal, would divide by zero below, so the current size is
    // held at one unit or more.
    val currentWidthUnits = (maxX - minX).coerceAtLeast(1)
    val currentHeightUnits = (maxY - minY).coerceAtLeast(1)

    val addWidthUnits = widthAdjustMm * unitsPerMm
    val addHeightUnits = heightAdjustMm * unitsPerMm

    // Shrinking by more than the drawing's size would give a negative target. The target is held
    // at one unit instead, which collapses that axis to a line rather than mirroring it.
    val targetWidthUnits = (currentWidthUnits + addWidthUnits).coerceAtLeast(1f)
    val targetHeightUnits = (currentHeightUnits + addHeightUnits).coerceAtLeast(1f)

    val scaleX = targetWidthUnits / currentWidthUnits
    val scaleY = targetHeightUnits / currentHeightUnits

    val centerX = (minX + maxX) / 2f
    val centerY = (minY + maxY) / 2f

    return regex.replace(hpgl) { match ->
        val command = match.groupValues[1]
        val x = match.groupValues[2].toFloat()
        val y = match.groupValues[3].toFloat()

        // toInt truncates toward zero, so each point can land up to one unit away from where
        // rounding would put it.
        val newX = centerX + (x - centerX) * scaleX
        val newY = centerY + (y - centerY) * scaleY

        "$command${newX.toInt()},${newY.toInt()};"
    }
}
/**
 * Gives one preview point per matched PU/PD command, with draw true only for PD. A bare PU; has no
 * coordinates and adds no point, and a command whose numbers cannot be parsed is dropped.
 */
fun parseHpglPreviewPoints(
    bytes: ByteArray
): List<HpglPoint> {
    val hpgl = bytes.toString(Charsets.UTF_8)

    val regex = Regex(
        """(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;""",
        RegexOption.IGNORE_CASE
    )

    return regex.findAll(hpgl).mapNotNull { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val x = match.groupValues[2].toFloatOrNull()
        val y = match.groupValues[3].toFloatOrNull()

        if (x == null || y == null) {
            null
        } else {
            HpglPoint(
                x = x,
                y = y,
                draw = command == "PD"
            )
        }
    }.toList()
}

/**
 * Measures the bounding box of all points, pen-up moves included, and divides by 40: X from 100 to
 * 2900 gives 70.0 mm. format uses the default locale, so the decimal separator follows the device
 * language.
 */
fun hpglPreviewSizeText(
    points: List<HpglPoint>
): String {
    if (points.isEmpty()) {
        return "Размер не определён"
    }

    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }

    val unitsPerMm = 40f

    val widthMm = (maxX - minX) / unitsPerMm
    val heightMm = (maxY - minY) / unitsPerMm

    return "Примерный размер: %.1f x %.1f мм".format(widthMm, heightMm)
}

/**
 * Tiles copies of the contour in a grid across a film of filmWidthMm and picks the orientation
 * that uses less film length. Only PU/PD coordinates are kept. They are shifted so the contour's
 * own bounding box starts at 0, then placed for each copy at 100 units plus the column and row
 * offsets, under one shared header and closing PU commands. Returns null when the input has no
 * coordinates.
 */
fun buildSmartLayoutHpgl(
    hpgl: String,
    copies: Int,
    filmWidthMm: Float,
    gapMm: Float,
    autoRotate: Boolean
): SmartLayoutResult? {
    // Forces at least one copy, at least 10 mm of film and no negative gap, so the column and row
    // sums below stay positive.
    val safeCopies = copies.coerceAtLeast(1)
    val unitsPerMm = 40f
    val filmWidthUnits = filmWidthMm.coerceAtLeast(10f) * unitsPerMm
    val gapUnits = gapMm.coerceAtLeast(0f) * unitsPerMm

    val regex = Regex("""(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;""", RegexOption.IGNORE_CASE)

    val commands = regex.findAll(hpgl).mapNotNull { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val x = match.groupValues[2].toFloatOrNull()
        val y = match.groupValues[3].toFloatOrNull()

        if (x == null || y == null) {
            null
        } else {
            Triple(command, x, y)
        }
    }.toList()

    if (commands.isEmpty()) {
        return null
    }

    val minX = commands.minOf { it.second }
    val maxX = commands.maxOf { it.second }
    val minY = commands.minOf { it.third }
    val maxY = commands.maxOf { it.third }

    val contourWidth = (maxX - minX).coerceAtLeast(1f)
    val contourHeight = (maxY - minY).coerceAtLeast(1f)

    // Counts how many items of this width fit across the film, allowing one gap fewer than items:
    // floor((film + gap) / (width + gap)). The count is at least one even when the item is wider
    // than the film.
    fun columnsFor(width: Float): Int {
        return (((filmWidthUnits + gapUnits) / (width + gapUnits)).toInt()).coerceAtLeast(1)
    }

    // Example: 100 mm film (4000 units), 2 mm gap (80) and a 30 x 60 mm contour (1200 x 2400) with
    // 4 copies. Normal: 4080 / 1280 gives 3 columns and 2 rows, for a length of 2 x 2400 + 80 =
    // 4880 units. Rotated: 4080 / 2480 gives 1 column and 4 rows, for a length of 4 x 1200 + 3 x
    // 80 = 5040.
    val normalColumns = columnsFor(contourWidth)
    val normalRows = ceil(safeCopies.toFloat() / normalColumns).toInt()
    val normalTotalHeight = normalRows * contourHeight + (normalRows - 1).coerceAtLeast(0) * gapUnits

    val rotatedColumns = columnsFor(contourHeight)
    val rotatedRows = ceil(safeCopies.toFloat() / rotatedColumns).toInt()
    val rotatedTotalHeight = rotatedRows * contourWidth + (rotatedRows - 1).coerceAtLeast(0) * gapUnits

    // Rotation is used only when it is allowed and strictly shorter, so a tie keeps the normal
    // orientation. In the example above, 4880 < 5040 keeps it normal.
    val useRotation = autoRotate && rotatedTotalHeight < normalTotalHeight

    val itemWidth = if (useRotation) contourHeight else contourWidth
    val itemHeight = if (useRotation) contourWidth else contourHeight
    val columns = if (useRotation) rotatedColumns else normalColumns
    val rows = ceil(safeCopies.toFloat() / columns).toInt()

    val startX = 100f
    val startY = 100f

    val result = buildString {
        append("IN;\r\n")
        append("VS20;\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        // Copies fill the grid row by row; with 3 columns, index 4 goes to column 1 of row 1.
        repeat(safeCopies) { index ->
            val column = index % columns
            val row = index / columns

            val offsetX = startX + column * (itemWidth + gapUnits)
            val offsetY = startY + row * (itemHeight + gapUnits)

            commands.forEach { command ->
                val localX = command.second - minX
                val localY = command.third - minY

                val finalX: Float
                val finalY: Float

                // The rotated branch turns the contour a quarter turn inside its cell: local (x,
                // y) becomes (y, contourWidth - x). The contour then spans contourHeight across
                // and contourWidth down, which matches itemWidth and itemHeight.
                if (useRotation) {
                    finalX = offsetX + localY
                    finalY = offsetY + (contourWidth - localX)
                } else {
                    finalX = offsetX + localX
                    finalY = offsetY + localY
                }

                append("${command.first}${finalX.toInt()},${finalY.toInt()};\r\n")
            }
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    // The film length in millimetres that the chosen grid actually uses; for the example above,
    // 4880 / 40 = 122 mm.
    val usedLength = (rows * itemHeight + (rows - 1).coerceAtLeast(0) * gapUnits) / unitsPerMm

    return SmartLayoutResult(
        hpgl = result,
        usedLengthMm = usedLength,
        rows = rows,
        columns = columns,
        rotated = useRotation
    )
}

/**
 * Returns the width and height of the points' bounding box in millimetres. With no points it
 * returns a default size of 70 x 150 mm.
 */
fun hpglPreviewSizeMm(
    points: List<HpglPoint>
): Pair<Float, Float> {
    if (points.isEmpty()) {
        return 70f to 150f
    }

    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }

    val unitsPerMm = 40f

    val widthMm = (maxX - minX) / unitsPerMm
    val heightMm = (maxY - minY) / unitsPerMm

    return widthMm to heightMm
}

/**
 * Builds an Android Path of the drawing's largest closed contour, fitted into targetRect. Scaling
 * uses the bounding box of all points, so the chosen contour keeps its position relative to the
 * whole drawing. With no points, or no sub-path of at least three points, the path is just
 * targetRect.
 */
fun buildHpglMaskPath(
    points: List<HpglPoint>,
    targetRect: RectF
): Path {
    val path = Path()

    if (points.isEmpty()) {
        path.addRect(targetRect, Path.Direction.CW)
        return path
    }

    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }

    val sourceWidth = (maxX - minX).coerceAtLeast(1f)
    val sourceHeight = (maxY - minY).coerceAtLeast(1f)

    // Сохраняем пропорции: как в SVG, круг должен оставаться кругом.
    val scale = min(
        targetRect.width() / sourceWidth,
        targetRect.height() / sourceHeight
    )

    // Example: a 200 x 400 target and a 2800 x 6000 unit source give scale = min(0.0714, 0.0667) =
    // 0.0667. That draws 186.7 x 400, centred with an X offset of about 6.7.
    val drawWidth = sourceWidth * scale
    val drawHeight = sourceHeight * scale

    val offsetX = targetRect.left + (targetRect.width() - drawWidth) / 2f
    val offsetY = targetRect.top + (targetRect.height() - drawHeight) / 2f

    fun mapX(x: Float): Float {
        return offsetX + (x - minX) * scale
    }

    // HP-GL Y grows upward while canvas Y grows downward, so Y is flipped within the drawn height:
    // minY maps to the bottom edge of the drawing area.
    fun mapY(y: Float): Float {
        return offsetY + drawHeight - ((y - minY) * scale)
    }

    // Each pen-up point starts a new sub-path that includes that point. A sub-path is kept only if
    // it has at least three points, meaning a move plus two or more draws, so single strokes are
    // dropped.
    val subPaths = mutableListOf<List<HpglPoint>>()
    var currentPath = mutableListOf<HpglPoint>()

    points.forEach { point ->
        if (!point.draw) {
            if (currentPath.size >= 3) {
                subPaths.add(currentPath)
            }

            currentPath = mutableListOf(point)
        } else {
            currentPath.add(point)
        }
    }

    if (currentPath.size >= 3) {
        subPaths.add(currentPath)
    }

    var currentSubPath = subPaths.firstOrNull()

    // Keeps the sub-path with the largest bounding-box area; when two areas are equal, the earlier
    // one stays. Every candidate has at least three points, so the maxima and minima read here
    // exist.
    if (subPaths.size > 1) {
        for (candidate in subPaths.drop(1)) {
            val currentWidth = (currentSubPath?.maxOfOrNull { it.x } ?: 0f) -
                    (currentSubPath?.minOfOrNull { it.x } ?: 0f)

            val currentHeight = (currentSubPath?.maxOfOrNull { it.y } ?: 0f) -
                    (currentSubPath?.minOfOrNull { it.y } ?: 0f)

            val candidateWidth = candidate.maxOfOrNull { it.x }!! -
                    candidate.minOfOrNull { it.x }!!

            val candidateHeight = candidate.maxOfOrNull { it.y }!! -
                    candidate.minOfOrNull { it.y }!!

            if ((currentWidth * currentHeight) < (candidateWidth * candidateHeight)) {
                currentSubPath = candidate
            }
        }
    }

    val largestContour = currentSubPath ?: emptyList()

    if (largestContour.size < 3) {
        path.addRect(targetRect, Path.Direction.CW)
        return path
    }

    // The path starts at the sub-path's pen-up point, and close() joins the last point back to it.
    largestContour.forEachIndexed { index, point ->
        val x = mapX(point.x)
        val y = mapY(point.y)

        if (index == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }

    path.close()

    return path
}

/**
 * Runs the full layout only to describe it. The copy count shown is clamped the same way as in
 * buildSmartLayoutHpgl, and the length is formatted in the default locale.
 */
fun smartLayoutInfoText(
    hpgl: String,
    copies: Int,
    filmWidthMm: Float,
    gapMm: Float,
    autoRotate: Boolean
): String {
    val result = buildSmartLayoutHpgl(
        hpgl = hpgl,
        copies = copies,
        filmWidthMm = filmWidthMm,
        gapMm = gapMm,
        autoRotate = autoRotate
    ) ?: return "Smart Layout: контур не найден"

    val rotateText = if (result.rotated) "автоповорот включён" else "без поворота"

    return "Smart Layout: ${copies.coerceAtLeast(1)} шт. | рядов: ${result.rows}, в ряд: ${result.columns} | расход: %.1f мм | $rotateText"
        .format(result.usedLengthMm)
}

/**
 * Moves the contour so its bounding box starts offsetMm from the origin, keeping only PU/PD
 * coordinates under a fixed VS20 header. The default offset is the same constant
 * printSkinBitmapMasked uses to place the skin on the sheet. Example: a 10 mm offset is 400 units,
 * so a point at (1500, 2300) with a minimum of (1000, 2000) becomes (900, 700). Returns null when
 * no coordinate is found.
 */
fun buildSkinCutHpglWithPrintOffset(
    bytes: ByteArray,
    offsetMm: Float = SKIN_PRINT_MARK_OFFSET_MM
): ByteArray? {
    val hpgl = bytes.toString(Charsets.UTF_8)

    // Безопасно читаем HPGL-команды координат.
    // Поддерживает варианты вроде:
    // PU100,200;
    // PD100,200;
    // PU 100 , 200 ;
    val pointRegex = Regex(
        """(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;""",
        RegexOption.IGNORE_CASE
    )

    val commands = pointRegex.findAll(hpgl).mapNotNull { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val x = match.groupValues[2].toIntOrNull()
        val y = match.groupValues[3].toIntOrNull()

        if (x == null || y == null) {
            null
        } else {
            Triple(command, x, y)
        }
    }.toList()

    if (commands.isEmpty()) {
        return null
    }

    val minX = commands.minOf { it.second }
    val minY = commands.minOf { it.third }

    // 1 мм = 40 HPGL units.
    val unitsPerMm = 40f
    // toInt truncates, so any fraction of a unit (0.025 mm) in the offset is dropped.
    val offsetUnits = (offsetMm * unitsPerMm).toInt()

    val safeHpgl = buildString {
        append("IN;\r\n")
        append("VS20;\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        commands.forEach { (command, oldX, oldY) ->
            // Сдвигаем контур к началу координат с запасом offsetMm.
            val x = (oldX - minX) + offsetUnits
            val y = (oldY - minY) + offsetUnits

            append("$command$x,$y;\r\n")
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return safeHpgl.toByteArray(Charsets.UTF_8)
}

/**
 * Keeps a known set of command lines and appends two PU; lines at the end in every case, so empty
 * input yields only those two lines.
 */
fun preparePltForPlotter(bytes: ByteArray): ByteArray {
    val original = bytes.toString(Charsets.UTF_8)

    // Оставляем только строки с известными HPGL-командами,
    // а координаты через пробел переводим в формат через запятую.
    val cleaned = buildString {
        original.lines().forEach { line ->
            val trimmed = line.trim()

            // The test is per line and case-sensitive, and a line that fails it is dropped whole.
            // A file with several commands on one line is therefore kept or dropped by its first
            // command alone.
            if (
                trimmed.startsWith("PU") ||
                trimmed.startsWith("PD") ||
                trimmed.startsWith("IN") ||
                trimmed.startsWith("PA") ||
                trimmed.startsWith("SP") ||
                trimmed.startsWith("VS") ||
                trimmed.startsWith("WU") ||
                trimmed.startsWith("PW") ||
                trimmed.startsWith("LT")
            ) {
                // Rewrites space-separated pairs such as PD100 200; into PD100,200;. Pairs that
                // already use a comma, or that have spaces after the command letters, stay as they
                // are.
                append(
                    trimmed.replace(Regex("""(PU|PD)(-?\d+)\s+(-?\d+);""")) {
                        "${it.groupValues[1]}${it.groupValues[2]},${it.groupValues[3]};"
                    }
                )
                append("\r\n")
            }
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return cleaned.toByteArray(Charsets.UTF_8)
}

/**
 * Emits the coordinate commands twice under a fixed header that keeps the input's speed (20 when
 * it sets none), and all other commands are dropped. Without a coordinate command the input comes
 * back unchanged, which means a single pass.
 */
fun makeDoubleCutHpglBytes(bytes: ByteArray): ByteArray {
    val hpgl = bytes.toString(Charsets.UTF_8)

    val pointRegex = Regex(
        """(PU|PD)\s*(-?\d+)\s*[,\s]\s*(-?\d+)\s*;""",
        RegexOption.IGNORE_CASE
    )

    // Coordinates are re-emitted uppercased, comma-separated and without spaces. A number too
    // large for Int drops its command.
    val commands = pointRegex.findAll(hpgl).mapNotNull { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val x = match.groupValues[2].toIntOrNull()
        val y = match.groupValues[3].toIntOrNull()

        if (x == null || y == null) {
            null
        } else {
            "$command$x,$y;"
        }
    }.toList()

    if (commands.isEmpty()) {
        return bytes
    }

    val safeDoubleCutHpgl = buildString {
        append("IN;\r\n")
        // When there are several VS commands, the first one in the text wins, matched in any case.
        append("VS${Regex("""VS\s*(\d+)""", RegexOption.IGNORE_CASE).find(hpgl)?.groupValues?.get(1) ?: 20};\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        commands.forEach { command ->
            append(command)
            append("\r\n")
        }

        commands.forEach { command ->
            append(command)
            append("\r\n")
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return safeDoubleCutHpgl.toByteArray(Charsets.UTF_8)
}

/**
 * Builds a trapezoid outline with per-corner rounding plus optional cutouts. It works in
 * millimetres with Y growing downward and y = 0 at the top edge, then converts to HP-GL with Y
 * flipped so the top edge gets the largest plotter Y. Each path is cut on its own: pen up to its
 * first point, pen down through the rest, then pen up.
 */
fun generateAdvancedPatternHpgl(
    topWidthMm: Double,
    bottomWidthMm: Double,
    heightMm: Double,
    topLeftRadiusMm: Double,
    topRightRadiusMm: Double,
    bottomRightRadiusMm: Double,
    bottomLeftRadiusMm: Double,
    scalePercent: Double,
    horizontal: Boolean,
    cutouts: List<CustomPatternCutout> = emptyList()
): ByteArray {
    // A non-positive percentage means 100%, so a scale of 0 cannot collapse the shape.
    val scale = if (scalePercent <= 0.0) 1.0 else scalePercent / 100.0

    val topWidth = topWidthMm * scale
    val bottomWidth = bottomWidthMm * scale
    val hMm = heightMm * scale

    // The narrower edge is centred on the wider one. Example: top 60, bottom 70 and height 140
    // give a width of 70 and corners (5,0), (65,0), (70,140), (0,140). They are listed clockwise
    // from top-left, the same order as the radii.
    val wMm = maxOf(topWidth, bottomWidth)

    val corners = listOf(
        CustomPatternPoint((wMm - topWidth) / 2.0, 0.0),
        CustomPatternPoint((wMm - topWidth) / 2.0 + topWidth, 0.0),
        CustomPatternPoint((wMm - bottomWidth) / 2.0 + bottomWidth, hMm),
        CustomPatternPoint((wMm - bottomWidth) / 2.0, hMm)
    )

    val radii = listOf(
        topLeftRadiusMm * scale,
        topRightRadiusMm * scale,
        bottomRightRadiusMm * scale,
        bottomLeftRadiusMm * scale
    )

    val paths = mutableListOf<List<CustomPatternPoint>>()

    paths.add(buildOuterOutline(corners, radii))

    // Disabled cutouts are skipped. Cutout centres are in the same millimetre frame as the outline
    // before rotation, and they are scaled with it.
    cutouts.filter { it.enabled }.forEach { cutout ->
        val centerX = cutout.centerXmm * scale
        val centerY = cutout.centerYmm * scale
        val width = cutout.widthMm * scale
        val height = cutout.heightMm * scale
        val radius = cutout.radiusMm * scale

        // A circle uses the cutout width as its diameter and ignores height and radius. Every
        // other type, including unknown strings, becomes a rounded slot.
        val cutoutPath = when (cutout.type) {
            "Круг" -> circlePath(
                centerX = centerX,
                centerY = centerY,
                diameterMm = width
            )

            "Капсула" -> roundedSlotPath(
                centerX = centerX,
                centerY = centerY,
                widthMm = width,
                heightMm = height,
                cornerRadiusMm = radius
            )

            else -> roundedSlotPath(
                centerX = centerX,
                centerY = centerY,
                widthMm = width,
                heightMm = height,
                cornerRadiusMm = radius
            )
        }

        paths.add(cutoutPath)
    }

    var finalWidth = wMm
    var finalHeight = hMm

    // Rotating maps (x, y) to (y, width - x). map runs eagerly here, before the swap below, so
    // finalWidth still holds the unrotated width it needs. Moving the swap above this point would
    // misplace every point.
    val finalPaths = paths.map { path ->
        path.map { p ->
            if (horizontal) {
                CustomPatternPoint(
                    x = p.y,
                    y = finalWidth - p.x
                )
            } else {
                p
            }
        }
    }

    // After the quarter turn the bounding box is height wide and width tall, and toUnitsY needs
    // the new height to flip Y.
    if (horizontal) {
        val tmp = finalWidth
        finalWidth = finalHeight
        finalHeight = tmp
    }

    val unitsPerMm = 40.0
    val startUnit = 100

    fun toUnitsX(x: Double): Int {
        return startUnit + (x * unitsPerMm).toInt()
    }

    // Flips Y: with a height of 140 mm, y = 0 gives 100 + 5600 = 5700 units and y = 140 gives 100.
    fun toUnitsY(y: Double): Int {
        return startUnit + ((finalHeight - y) * unitsPerMm).toInt()
    }

    val hpgl = buildString {
        append("IN;\r\n")
        append("VS20;\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        for (path in finalPaths) {
            val first = path.firstOrNull()

            if (first != null) {
                append("PU${toUnitsX(first.x)},${toUnitsY(first.y)};\r\n")
            }

            for (p in path.drop(1)) {
                append("PD${toUnitsX(p.x)},${toUnitsY(p.y)};\r\n")
            }

            append("PU;\r\n")
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return hpgl.toByteArray(Charsets.UTF_8)
}

private fun distance(
    a: CustomPatternPoint,
    b: CustomPatternPoint
): Double {
    return hypot(a.x - b.x, a.y - b.y)
}

/**
 * A zero-length vector returns (0, 0) instead of dividing by zero, so a corner that coincides with
 * its neighbour gets no offset.
 */
private fun normalize(
    dx: Double,
    dy: Double
): Pair<Double, Double> {
    val length = hypot(dx, dy)

    return if (length == 0.0) {
        0.0 to 0.0
    } else {
        dx / length to dy / length
    }
}

/**
 * Samples the quadratic Bezier B(t) = (1-t)^2 a + 2(1-t)t c + t^2 b at t = 1/steps up to 1. The
 * start point a is not included and the last point equals b, so callers add a themselves.
 */
private fun quadBezier(
    a: CustomPatternPoint,
    c: CustomPatternPoint,
    b: CustomPatternPoint,
    steps: Int = 10
): List<CustomPatternPoint> {
    val points = mutableListOf<CustomPatternPoint>()

    for (i in 1..steps) {
        val t = i.toDouble() / steps.toDouble()
        val mt = 1.0 - t

        points.add(
            CustomPatternPoint(
                x = mt * mt * a.x + 2.0 * mt * t * c.x + t * t * b.x,
                y = mt * mt * a.y + 2.0 * mt * t * c.y + t * t * b.y
            )
        )
    }

    return points
}

/**
 * Replaces each corner with a rounded one. It steps r along both adjacent edges to get p1 and p2
 * and joins them with a quadratic curve that uses the corner as its control point, then repeats
 * the first point to close the loop. Corners and radii are matched by index, so radii needs at
 * least as many entries as corners.
 */
private fun buildOuterOutline(
    corners: List<CustomPatternPoint>,
    radii: List<Double>
): List<CustomPatternPoint> {
    val result = mutableListOf<CustomPatternPoint>()

    for (i in corners.indices) {
        val prev = corners[(i - 1 + corners.size) % corners.size]
        val current = corners[i]
        val next = corners[(i + 1) % corners.size]

        val prevDistance = distance(prev, current)
        val nextDistance = distance(current, next)

        // r is capped at 45% of each adjacent edge, so the two roundings on one edge use at most
        // 90% of it and never overlap. Negative radii count as zero.
        val r = radii[i]
            .coerceAtLeast(0.0)
            .coerceAtMost(prevDistance * 0.45)
            .coerceAtMost(nextDistance * 0.45)

        val (prevDx, prevDy) = normalize(
            prev.x - current.x,
            prev.y - current.y
        )

        val (nextDx, nextDy) = normalize(
            next.x - current.x,
            next.y - current.y
        )

        // Example: corner (5,0) with previous corner (0,140), next corner (65,0) and r = 3. The
        // next direction is (1,0), so p2 = (8,0). The previous direction is about (-0.036, 0.999),
        // so p1 is about (4.89, 3.0).
        val p1 = CustomPatternPoint(
            x = current.x + prevDx * r,
            y = current.y + prevDy * r
        )

        val p2 = CustomPatternPoint(
            x = current.x + nextDx * r,
            y = current.y + nextDy * r
        )

        result.add(p1)

        // With r = 0, p1 equals the corner, so the corner is emitted twice in a row.
        if (r > 0.0) {
            result.addAll(
                quadBezier(
                    a = p1,
                    c = current,
                    b = p2,
                    steps = 12
                )
            )
        } else {
            result.add(current)
        }
    }

    if (result.isNotEmpty()) {
        result.add(result.first())
    }

    return result
}

/**
 * Returns steps + 1 points, starting at angle 0, which is (centerX + r, centerY). The angle
 * reaches 2 pi on the last step, so the path ends where it started and the circle is closed. The
 * radius is at least 0.1 mm.
 */
private fun circlePath(
    centerX: Double,
    centerY: Double,
    diameterMm: Double,
    steps: Int = 48
): List<CustomPatternPoint> {
    val r = (diameterMm / 2.0).coerceAtLeast(0.1)
    val result = mutableListOf<CustomPatternPoint>()

    for (i in 0..steps) {
        val angle = 2.0 * Math.PI * i.toDouble() / steps.toDouble()

        result.add(
            CustomPatternPoint(
                x = centerX + cos(angle) * r,
                y = centerY + sin(angle) * r
            )
        )
    }

    return result
}

/**
 * Draws a rectangle with rounded corners centred on (centerX, centerY). The radius is capped at
 * half the width and half the height, so a radius of at least half the shorter side gives a full
 * capsule. Sizes below 0.1 mm are raised to 0.1.
 */
private fun roundedSlotPath(
    centerX: Double,
    centerY: Double,
    widthMm: Double,
    heightMm: Double,
    cornerRadiusMm: Double
): List<CustomPatternPoint> {
    val w = widthMm.coerceAtLeast(0.1)
    val h = heightMm.coerceAtLeast(0.1)
    val r = cornerRadiusMm
        .coerceAtLeast(0.0)
        .coerceAtMost(w / 2.0)
        .coerceAtMost(h / 2.0)

    val left = centerX - w / 2.0
    val right = centerX + w / 2.0
    val top = centerY - h / 2.0
    val bottom = centerY + h / 2.0

    val result = mutableListOf<CustomPatternPoint>()

    // Without rounding it returns the four corners plus the first again, clockwise in this Y-down
    // frame.
    if (r <= 0.0) {
        result.add(CustomPatternPoint(left, top))
        result.add(CustomPatternPoint(right, top))
        result.add(CustomPatternPoint(right, bottom))
        result.add(CustomPatternPoint(left, bottom))
        result.add(CustomPatternPoint(left, top))
        return result
    }

    // Appends steps + 1 points of a quarter arc of radius r around (cx, cy). The straight edges
    // come from joining one arc's last point to the next arc's first point.
    fun addArc(cx: Double, cy: Double, startDeg: Double, endDeg: Double, steps: Int = 10) {
        for (i in 0..steps) {
            val deg = startDeg + (endDeg - startDeg) * i / steps
            val angle = Math.toRadians(deg)

            result.add(
                CustomPatternPoint(
                    x = cx + cos(angle) * r,
                    y = cy + sin(angle) * r
                )
            )
        }
    }

    // The arcs run top-right, bottom-right, bottom-left, then top-left, with angles continuing
    // from -90 to 270, so the outline is traced in one direction without gaps.
    addArc(right - r, top + r, -90.0, 0.0)
    addArc(right - r, bottom - r, 0.0, 90.0)
    addArc(left + r, bottom - r, 90.0, 180.0)
    addArc(left + r, top + r, 180.0, 270.0)

    if (result.isNotEmpty()) {
        result.add(result.first())
    }

    return result
}

/**
 * Builds a closed rounded rectangle in integer plotter units. It starts at (radius, 0) and runs
 * along y = 0, up the right side, back along the top and down the left side, then shifts
 * everything 100 units from the origin under a fixed VS20 header. Horizontal only swaps width and
 * height, which is enough because the shape is symmetric.
 */
fun generateRoundedRectangleHpgl(
    widthMm: Double,
    heightMm: Double,
    radiusMm: Double,
    scalePercent: Double,
    horizontal: Boolean
): ByteArray {
    val scale = if (scalePercent <= 0.0) 1.0 else scalePercent / 100.0

    val realWidthMm = widthMm * scale
    val realHeightMm = heightMm * scale

    val finalWidthMm = if (horizontal) realHeightMm else realWidthMm
    val finalHeightMm = if (horizontal) realWidthMm else realHeightMm

    val unitsPerMm = 40.0
    val width = (finalWidthMm * unitsPerMm).toInt()
    val height = (finalHeightMm * unitsPerMm).toInt()

    // The radius is capped at half the shorter side. The shorter side is the same before and after
    // the swap, so the cap does not depend on horizontal.
    val maxRadiusMm = minOf(realWidthMm, realHeightMm) / 2.0
    val realRadiusMm = (radiusMm * scale).coerceIn(0.0, maxRadiusMm)

    val radius = (realRadiusMm * unitsPerMm).toInt()

    fun addDraw(
        target: MutableList<Pair<Int, Int>>,
        x: Int,
        y: Int
    ) {
        target.add(x to y)
    }

    fun addArcDraw(
        target: MutableList<Pair<Int, Int>>,
        centerX: Int,
        centerY: Int,
        r: Int,
        startAngle: Int,
        endAngle: Int
    ) {
        if (r <= 0) {
            return
        }

        // Arcs are sampled every 8 degrees from startAngle toward endAngle, and then the exact end
        // angle is added. For -90 to 0 that gives -90, -82, ..., -2 and then 0.
        val step = if (endAngle >= startAngle) 8 else -8

        var angle = startAngle

        while (
            if (step > 0) angle <= endAngle else angle >= endAngle
        ) {
            val rad = Math.toRadians(angle.toDouble())

            // The cos and sin products are truncated toward zero, so arc points can sit up to one
            // unit inside the true circle.
            val x = centerX + (cos(rad) * r).toInt()
            val y = centerY + (sin(rad) * r).toInt()

            addDraw(target, x, y)

            angle += step
        }

        val endRad = Math.toRadians(endAngle.toDouble())

        addDraw(
            target,
            centerX + (cos(endRad) * r).toInt(),
            centerY + (sin(endRad) * r).toInt()
        )
    }

    val points = mutableListOf<Pair<Int, Int>>()

    // Example: 70 x 140 mm with a 5 mm radius gives a width of 2800, a height of 5600 and a radius
    // of 200 units. The first point (200, 0) is written as PU300,100.
    if (radius <= 0) {
        addDraw(points, 0, 0)
        addDraw(points, width, 0)
        addDraw(points, width, height)
        addDraw(points, 0, height)
        addDraw(points, 0, 0)
    } else {
        addDraw(points, radius, 0)
        addDraw(points, width - radius, 0)
        addArcDraw(points, width - radius, radius, radius, -90, 0)

        addDraw(points, width, height - radius)
        addArcDraw(points, width - radius, height - radius, radius, 0, 90)

        addDraw(points, radius, height)
        addArcDraw(points, radius, height - radius, radius, 90, 180)

        addDraw(points, 0, radius)
        addArcDraw(points, radius, radius, radius, 180, 270)

        addDraw(points, radius, 0)
    }

    val startUnit = 100

    val hpgl = buildString {
        append("IN;\r\n")
        append("VS20;\r\n")
        append("WU0;\r\n")
        append("SP1;\r\n")

        val first = points.firstOrNull()

        if (first != null) {
            append("PU${startUnit + first.first},${startUnit + first.second};\r\n")
        }

        points.drop(1).forEach { p ->
            append("PD${startUnit + p.first},${startUnit + p.second};\r\n")
        }

        append("PU;\r\n")
        append("PU;\r\n")
    }

    return hpgl.toByteArray(Charsets.UTF_8)
}


/**
 * Scans interfaces and endpoints in index order and returns the first bulk endpoint that carries
 * data from host to device, together with its interface. Returns null when the device has none.
 */
private fun findUsbOutEndpoint(
    device: UsbDevice
): Pair<UsbInterface, UsbEndpoint>? {
    for (i in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(i)

        for (j in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(j)

            if (
                endpoint.direction == UsbConstants.USB_DIR_OUT &&
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            ) {
                return usbInterface to endpoint
            }
        }
    }

    return null
}


/**
 * Reads at most the first 4096 bytes as ISO-8859-1, which maps every byte to one character and so
 * never fails, and looks for any of these substrings anywhere. An ordinary word containing SP or
 * PA is enough to pass; empty input fails.
 */
private fun looksLikeHpgl(bytes: ByteArray): Boolean {
    val sampleSize = min(bytes.size, 4096)

    if (sampleSize <= 0) {
        return false
    }

    val sample = String(bytes.copyOfRange(0, sampleSize), Charsets.ISO_8859_1)
        .uppercase(Locale.ROOT)

    return sample.contains("PU") ||
            sample.contains("PD") ||
            sample.contains("PA") ||
            sample.contains("IN;") ||
            sample.contains("SP")
}

/**
 * Reformats HP-GL for sending. It keeps only PU/PD coordinates and moves their bounding box to
 * start offsetUnits from the origin; negative offsets become 0. It repeats the pass once more when
 * doubleCut is true. Input that fails looksLikeHpgl, or that has no coordinates, is returned
 * unchanged.
 */
fun graphtecSafeCorelHpgl(
    bytes: ByteArray,
    horizontal: Boolean = false,
    doubleCut: Boolean = false,
    offsetUnits: Int = 100,
    invert180: Boolean = false
): ByteArray {
    if (!looksLikeHpgl(bytes)) {
        return bytes
    }

    val source = String(bytes, Charsets.ISO_8859_1)

    // \b requires the command to start at a word boundary, and one or more separators are allowed
    // between the two numbers.
    val coordinateRegex = Regex(
        pattern = """\b(PU|PD)\s*(-?\d+)\s*[,\s]+\s*(-?\d+)\s*;""",
        option = RegexOption.IGNORE_CASE
    )

    val points = coordinateRegex.findAll(source).mapNotNull { match ->
        val command = match.groupValues[1].uppercase(Locale.ROOT)
        val x = match.groupValues[2].toIntOrNull()
        val y = match.groupValues[3].toIntOrNull()

        if (x == null || y == null) {
            null
        } else {
            GraphtecHpglCommand(command, x, y)
        }
    }.toList()

    if (points.isEmpty()) {
        return bytes
    }

    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }

    val contourWidth = (maxX - minX).coerceAtLeast(1)
    val contourHeight = (maxY - minY).coerceAtLeast(1)
    val offset = offsetUnits.coerceAtLeast(0)

    fun appendOnePass(target: StringBuilder) {
        points.forEach { point ->
            val x0 = point.x - minX
            val y0 = point.y - minY

            val finalX: Int
            val finalY: Int

            // Example with minX = 1000, minY = 2000, contourWidth = 3000 and offset 100: in the
            // rotated branch, (1000, 2000) becomes (100, 3100) and (4000, 2000) becomes (100,
            // 100).
            if (horizontal) {
                finalX = offset + x0
                finalY = offset + y0
            } else {
                // Без horizontal контур поворачивается на 90°.
                finalX = offset + y0
                finalY = offset + (contourWidth - x0)
            }

            target.append(point.command)
            target.append(finalX)
            target.append(',')
            target.append(finalY)
            target.append(";\r\n")
        }
    }

    fun safeHeader(target: StringBuilder) {
        // Короткая шапка: только IN и SP1, без VS и WU.
        target.append("IN;\r\n")
        target.append("SP1;\r\n")
    }

    val safeHpgl = buildString {
        safeHeader(this)

        val passes = if (doubleCut) 2 else 1

        // The extra PU; lifts the knife before the second pass begins.
        repeat(passes) { passIndex ->
            if (passIndex > 0) {
                append("PU;\r\n")
            }

            appendOnePass(this)
        }

        append("PU;\r\n")
    }

    // The text holds only ASCII letters, digits and punctuation, so US-ASCII encodes it byte for
    // byte.
    return safeHpgl.toByteArray(Charsets.US_ASCII)
}

/**
 * Writes the bytes in pieces of 32 to 128 bytes. Any transfer that moves fewer bytes than asked,
 * or returns a negative error, stops with false. The overall deadline is checked before each
 * piece, so one last transfer can run up to timeoutMs past it. Example: 1000 bytes at 128 per
 * piece take eight transfers, seven of 128 and one of 104. Empty input sends nothing and returns
 * true.
 */
private fun sendBytesInChunks(
    connection: UsbDeviceConnection,
    endpoint: UsbEndpoint,
    bytes: ByteArray,
    timeoutMs: Int = 250,
    chunkSize: Int = 128,
    totalTimeoutMs: Long = 8_000L
): Boolean {
    var sent = 0
    val safeChunkSize = chunkSize.coerceIn(32, 128)
    val startedAt = SystemClock.elapsedRealtime()

    while (sent < bytes.size) {
        if (SystemClock.elapsedRealtime() - startedAt > totalTimeoutMs) {
            return false
        }

        val currentChunkSize = min(
            safeChunkSize,
            bytes.size - sent
        )

        val chunk = bytes.copyOfRange(
            sent,
            sent + currentChunkSize
        )

        val result = connection.bulkTransfer(
            endpoint,
            chunk,
            chunk.size,
            timeoutMs
        )

        if (result != chunk.size) {
            return false
        }

        sent += result
    }

    return sent == bytes.size
}

/**
 * Opens the device, claims the interface of its first bulk OUT endpoint and writes the bytes; each
 * failure becomes a CutResult with a message instead of an exception. Opening and claiming are
 * each retried once. Every return path, including the early returns and the catch, goes through
 * finally, which releases the interface, closes the connection and ends the UsbAutoCutBridge
 * reservation for these bytes.
 */
internal fun sendPreparedBytes(
    context: Context,
    usbManager: UsbManager,
    device: UsbDevice,
    preparedBytes: ByteArray
): CutResult {
    var usbInterface: UsbInterface? = null
    var connection: UsbDeviceConnection? = null

    return try {
        // The endpoint is looked up before opening, so a device without one is rejected without a
        // connection. This return still runs the finally block.
        val pair = findUsbOutEndpoint(device)
            ?: return CutResult(
                success = false,
                message = "USB OUT endpoint не найден"
            )

        usbInterface = pair.first
        val endpoint = pair.second

        connection = usbManager.openDevice(device)

        if (connection == null) {
            // One wait of 250 ms, then a second attempt before giving up.
            SystemClock.sleep(250)
            connection = usbManager.openDevice(device)
        }

        if (connection == null) {
            return CutResult(
                success = false,
                message = "USB плоттера ещё занят после перемещения на точку. Рез НЕ списан. Подожди 1 секунду и нажми Вырезать ещё раз."
            )
        }

        // force = true lets Android detach a kernel driver bound to the interface so this app can
        // claim it.
        var claimed = connection.claimInterface(
            usbInterface,
            true
        )

        if (!claimed) {
            SystemClock.sleep(250)

            claimed = connection.claimInterface(
                usbInterface,
                true
            )
        }

        if (!claimed) {
            return CutResult(
                success = false,
                message = "USB interface плоттера ещё занят после перемещения на точку. Рез НЕ списан. Подожди 1 секунду и нажми Вырезать ещё раз."
            )
        }

        // Короткий общий таймаут на USB-передачу.
        val sent = sendBytesInChunks(
            connection = connection,
            endpoint = endpoint,
            bytes = preparedBytes,
            timeoutMs = 250,
            chunkSize = 128,
            totalTimeoutMs = 8_000L
        )

        if (!sent) {
            return CutResult(
                success = false,
                message = "Плоттер не ответил на USB-отправку. " +
                        "Рез НЕ списан. " +
                        "Возможная причина: USB занят BRONOSKINS/другим приложением, плохой OTG-кабель или Android не отдал доступ. " +
                        "Закрой другие приложения для плоттера, переподключи USB и повтори."
            )
        }

        CutResult(
            success = true,
            message = buildString {
                append(
                    "PLT отправлен в Graphtec Safe режиме без лишних команд."
                )

                append("\n")

                append("${preparedBytes.size} байт")
            }
        )
    } catch (e: Exception) {
        CutResult(
            success = false,
            message = "Ошибка USB:\n${e.message}"
        )
    } finally {
        // Each cleanup step runs in its own runCatching, so a failing release cannot stop the
        // close or the end of the reservation.
        runCatching {
            if (connection != null && usbInterface != null) {
                connection.releaseInterface(usbInterface)
            }
        }

        runCatching {
            connection?.close()
        }

        // Runs on success and on every failure, so the reservation that sendPltToUsbPlotter made
        // with beginSending is always given back once sending ends here.
        UsbAutoCutBridge.endSending(preparedBytes)
    }
}


// Прямая отправка PLT в плоттер по USB.
fun sendPltToUsbPlotter(
    context: Context,
    bytes: ByteArray,
    horizontal: Boolean = false,
    doubleCut: Boolean = false,
    offsetUnits: Int = 100,
    invert180: Boolean = false
): CutResult {
    // Steps run in this order: reformat the bytes, reserve them with
    // UsbAutoCutBridge.beginSending, find the saved device, then either hand the bytes to
    // UsbAutoCutBridge.requestPermissionAndSend or send them directly. The no-device branch and
    // the catch call endSending() themselves. The direct path leaves that to sendPreparedBytes,
    // and the permission branch returns without calling it.
    val debug = StringBuilder()

    return try {
        debug.appendLine("SEND PLT ENTRY DIAGNOSTIC")
        debug.appendLine("time=${System.currentTimeMillis()}")
        debug.appendLine("inputBytes=${bytes.size}")
        debug.appendLine("horizontal=$horizontal")
        debug.appendLine("doubleCut=$doubleCut")
        debug.appendLine("offsetUnits=$offsetUnits")
        debug.appendLine("invert180=$invert180 (ignored), orientation=force_portrait_correct_top_bottom")

        val preparedBytes = graphtecSafeCorelHpgl(
            bytes = bytes,
            horizontal = horizontal,
            doubleCut = doubleCut,
            offsetUnits = offsetUnits,
            invert180 = invert180
        )

        debug.appendLine("preparedBytes=${preparedBytes.size}")

        // The reservation is made with the reformatted bytes, not the caller's input, and
        // sendPreparedBytes ends it with the same bytes.
        val beginSending = UsbAutoCutBridge.beginSending(preparedBytes)
        debug.appendLine("UsbAutoCutBridge.beginSending=$beginSending")

        if (!beginSending) {
            return CutResult(
                success = false,
                message = "Повторная отправка заблокирована: это же задание уже отправляется или только что было отправлено."
            )
        }

        val usbManager = context.getSystemService(UsbManager::class.java)
        debug.appendLine("usbManager=${usbManager != null}")

        val allDevices = usbManager.deviceList.values.toList()
        debug.appendLine("usbDeviceListCount=${allDevices.size}")

        allDevices.forEachIndexed { index, usbDeviceItem ->
            debug.appendLine("DEVICE[$index]")
            debug.appendLine(describeDeviceShort(usbDeviceItem))
        }

        // The device comes from the saved selection in PlotterDeviceManager, not from the list
        // logged above.
        val device = PlotterDeviceManager.findSavedDevice(context)

        debug.appendLine("findSavedDevice:")
        debug.appendLine(describeDeviceShort(device))

        if (device == null) {
            UsbAutoCutBridge.endSending()
            return CutResult(
                success = false,
                message = "Плоттер не выбран или не подключён. На главной нажми «Выбрать плоттер», выбери Graphtec/CAMEO, затем повтори резку."
            )
        }

        val hasPermission = usbManager.hasPermission(device)

        debug.appendLine("hasPermission=$hasPermission")

        if (!hasPermission) {
            val permissionResult = UsbAutoCutBridge.requestPermissionAndSend(
                context = context,
                usbManager = usbManager!!,
                device = device,
                bytes = preparedBytes
            )

            debug.appendLine("requestPermissionAndSend resultSuccess=${permissionResult.success}")
            debug.appendLine("requestPermissionAndSend message=${permissionResult.message}")

            return CutResult(
                success = permissionResult.success,
                message = permissionResult.message
            )
        }

        debug.appendLine("calling sendPreparedBytes=true")

        val result = sendPreparedBytes(
            context = context,
            usbManager = usbManager!!,
            device = device,
            preparedBytes = preparedBytes
        )

        debug.appendLine("sendPreparedBytes returned success=${result.success}")
        debug.appendLine("sendPreparedBytes message=${result.message}")

        CutResult(
            success = result.success,
            message = result.message
        )
    } catch (e: Exception) {
        debug.appendLine("EXCEPTION=${e.javaClass.name}: ${e.message}")

        UsbAutoCutBridge.endSending()

        CutResult(
            success = false,
            message = "Ошибка USB:\n${e.message}"
        )
    }
}

fun extractSvgNumber(
    text: String,
    name: String,
    fallback: Float
): Float {
    // name goes into the pattern unescaped and must not follow a letter, digit or hyphen, so rx
    // is not read as x, nor stroke-width as width. The first occurrence in the text wins.
    // Only digits, dots and commas are read: "70mm" gives 70, and a leading minus sign makes the
    // lookup fall back.
    val regex = Regex(
        pattern = """(?<![\w-])$name\s*=\s*["']([0-9.,]+)""",
        option = RegexOption.IGNORE_CASE
    )

    // A comma is read as a decimal point, so 70,5 gives 70.5. A value holding both a comma and a
    // dot, or several dots, does not parse, and the fallback is returned.
    return regex.find(text)
        ?.groupValues
        ?.getOrNull(1)
        ?.replace(",", ".")
        ?.toFloatOrNull()
        ?: fallback
}

/**
 * Takes the first viewBox attribute, splits it on commas and whitespace, and returns its first
 * four numbers (min-x, min-y, width, height). Fewer than four parsable numbers gives null.
 * Example: "0 0 210 297" gives [0, 0, 210, 297].
 */
fun extractSvgViewBox(
    text: String
): List<Float>? {
    val viewBoxRegex = Regex(
        pattern = """viewBox\s*=\s*["']([^"']+)["']""",
        option = RegexOption.IGNORE_CASE
    )

    val rawValues = viewBoxRegex.find(text)
        ?.groupValues
        ?.getOrNull(1)
        ?: return null

    // Leading or trailing spaces create empty pieces after the split; toFloatOrNull drops them
    // along with any other non-number.
    val values = rawValues
        .replace(",", " ")
        .split(Regex("""\s+"""))
        .mapNotNull { it.toFloatOrNull() }

    return if (values.size >= 4) {
        values.take(4)
    } else {
        null
    }
}

/**
 * Splits path data into tokens by putting spaces around only the M, L, H, V and Z letters, in
 * either case. Other commands, such as curves, stay attached to their numbers, and a minus sign is
 * not a separator, so 10-5 stays one token. Example: M10,20L30,40z gives M, 10, 20, L, 30, 40, z.
 */
fun normalizeSvgPathData(
    path: String
): List<String> {
    return path
        .replace(",", " ")
        .replace(Regex("""([MLHVZmlhvz])"""), " $1 ")
        .trim()
        .split(Regex("""\s+"""))
        .filter { it.isNotBlank() }
}

/**
 * Converts straight-line SVG paths and rect elements into HP-GL. The SVG width is scaled to
 * targetWidthMm, the height follows proportionally, Y is flipped and everything is shifted by
 * marginMm. Curves, arcs, transforms and rounded rect corners are not read. Throws
 * IllegalArgumentException when no path move command or usable rect is found.
 */
fun convertSvgToHpglBasic(
    svgText: String,
    targetWidthMm: Float = 70f,
    marginMm: Float = 5f
): ByteArray {
    val viewBox = extractSvgViewBox(svgText)

    // The viewBox takes precedence over the width and height attributes. Without either, both
    // width and height fall back to targetWidthMm, which makes the scale 1.
    val svgWidth = viewBox?.getOrNull(2)
        ?: extractSvgNumber(svgText, "width", targetWidthMm)

    val svgHeight = viewBox?.getOrNull(3)
        ?: extractSvgNumber(svgText, "height", targetWidthMm)

    val minX = viewBox?.getOrNull(0) ?: 0f
    val minY = viewBox?.getOrNull(1) ?: 0f

    val safeSvgWidth = svgWidth.coerceAtLeast(1f)
    val safeSvgHeight = svgHeight.coerceAtLeast(1f)

    val targetHeightMm = targetWidthMm * safeSvgHeight / safeSvgWidth
    val scale = targetWidthMm / safeSvgWidth

    val unitsPerMm = 40f
    val offset = (marginMm * unitsPerMm).toInt()

    // Example: viewBox 0 0 100 200, a 70 mm target and a 5 mm margin give scale 0.7, a height of
    // 140 mm and an offset of 200 units. SVG (0,0) then maps to (200, 5800) and (100,200) maps to
    // (3000, 200).
    fun toUnitsX(x: Float): Int {
        return ((x - minX) * scale * unitsPerMm).toInt() + offset
    }

    fun toUnitsY(y: Float): Int {
        return ((targetHeightMm - ((y - minY) * scale)) * unitsPerMm).toInt() + offset
    }

    val hpgl = StringBuilder()

    hpgl.append("IN;\r\n")
    hpgl.append("VS20;\r\n")
    hpgl.append("WU0;\r\n")
    hpgl.append("SP1;\r\n")

    var contourCount = 0

    // Takes the d attribute of each path tag. The lookbehind stops attributes such as id from
    // matching, and the tag must not contain a > before its end.
    val pathRegex = Regex(
        pattern = """<path[^>]*(?<![\w-])d\s*=\s*["']([^"']+)["'][^>]*>""",
        option = RegexOption.IGNORE_CASE
    )

    pathRegex.findAll(svgText).forEach { pathMatch ->
        val dData = pathMatch.groupValues[1]
        val tokens = normalizeSvgPathData(dData)

        var currentX = 0f
        var currentY = 0f
        var startX = 0f
        var startY = 0f

        var currentCommand = ""
        var index = 0

        // Consumes the next token only when it is a number. Otherwise the index stays put and null
        // is returned, which the elvis breaks below turn into the end of this path.
        fun readFloat(): Float? {
            val value = tokens.getOrNull(index)?.toFloatOrNull()

            if (value != null) {
                index++
            }

            return value
        }

        var penDown = false

        while (index < tokens.size) {
            val token = tokens[index]

            // A command letter switches the mode. A number with no letter before it repeats the
            // current command, as SVG allows for repeated coordinate pairs.
            if (token.matches(Regex("[MLHVZmlhvz]"))) {
                currentCommand = token
                index++
            }

            when (currentCommand) {
                "M", "m" -> {
                    // A missing or non-numeric coordinate, for example an unsupported command
                    // glued to a number, ends parsing of this path, and the rest of the same d
                    // attribute is ignored.
                    val x = readFloat() ?: break
                    val y = readFloat() ?: break

                    // Lowercase commands are relative to the current point, added up in SVG units
                    // before being mapped to plotter units.
                    currentX = if (currentCommand == "m") currentX + x else x
                    currentY = if (currentCommand == "m") currentY + y else y

                    startX = currentX
                    startY = currentY

                    penDown = false

                    // Each move lifts the pen and counts as one contour for the empty check at the
                    // end. After a move, further number pairs are lines, relative after m and
                    // absolute after M.
                    hpgl.append("PU${toUnitsX(currentX)},${toUnitsY(currentY)};\r\n")
                    contourCount++

                    currentCommand = if (currentCommand == "m") "l" else "L"
                }

                "L", "l" -> {
                    val x = readFloat() ?: break
                    val y = readFloat() ?: break

                    currentX = if (currentCommand == "l") currentX + x else x
                    currentY = if (currentCommand == "l") currentY + y else y

                    if (!penDown) {
                        penDown = true
                    }

                    hpgl.append("PD${toUnitsX(currentX)},${toUnitsY(currentY)};\r\n")
                }

                "H", "h" -> {
                    val x = readFloat() ?: break

                    currentX = if (currentCommand == "h") currentX + x else x

                    hpgl.append("PD${toUnitsX(currentX)},${toUnitsY(currentY)};\r\n")
                    penDown = true
                }

                "V", "v" -> {
                    val y = readFloat() ?: break

                    currentY = if (currentCommand == "v") currentY + y else y

                    hpgl.append("PD${toUnitsX(currentX)},${toUnitsY(currentY)};\r\n")
                    penDown = true
                }

                "Z", "z" -> {
                    // Closing draws back to the subpath start and lifts the pen. Clearing the mode
                    // makes the else branch skip stray numbers until the next command letter.
                    currentX = startX
                    currentY = startY

                    hpgl.append("PD${toUnitsX(currentX)},${toUnitsY(currentY)};\r\n")
                    hpgl.append("PU;\r\n")

                    penDown = false
                    currentCommand = ""
                }

                else -> {
                    // Skips a token that no mode can use, such as a number right after Z or before
                    // the first command.
                    index++
                }
            }
        }

        hpgl.append("PU;\r\n")
    }

    val rectRegex = Regex(
        pattern = """<rect[^>]*>""",
        option = RegexOption.IGNORE_CASE
    )

    // Each rect is cut as a plain rectangle from its x, y, width and height attributes, with
    // missing ones read as 0. Only rects with positive width and height count, and rx/ry rounding
    // is not drawn.
    rectRegex.findAll(svgText).forEach { rectMatch ->
        val rectTag = rectMatch.value

        val x = extractSvgNumber(rectTag, "x", 0f)
        val y = extractSvgNumber(rectTag, "y", 0f)
        val width = extractSvgNumber(rectTag, "width", 0f)
        val height = extractSvgNumber(rectTag, "height", 0f)

        if (width > 0f && height > 0f) {
            hpgl.append("PU${toUnitsX(x)},${toUnitsY(y)};\r\n")
            hpgl.append("PD${toUnitsX(x + width)},${toUnitsY(y)};\r\n")
            hpgl.append("PD${toUnitsX(x + width)},${toUnitsY(y + height)};\r\n")
            hpgl.append("PD${toUnitsX(x)},${toUnitsY(y + height)};\r\n")
            hpgl.append("PD${toUnitsX(x)},${toUnitsY(y)};\r\n")
            hpgl.append("PU;\r\n")

            contourCount++
        }
    }

    // The check covers both paths and rects; convertImportedVectorToHpgl turns this exception into
    // an error message.
    if (contourCount == 0) {
        throw IllegalArgumentException(
            "В SVG не найден чистый контур path/rect. Сначала преобразуй объект в кривые/контуры."
        )
    }

    hpgl.append("PU;\r\n")

    return hpgl.toString().toByteArray(Charsets.UTF_8)
}

/**
 * Chooses by lowercased file extension: PLT and HPGL go through preparePltForPlotter, SVG goes
 * through convertSvgToHpglBasic, and other types return null bytes with an explanatory message.
 * Any exception during conversion also gives null bytes, with the exception message in the text.
 */
fun convertImportedVectorToHpgl(
    fileName: String,
    bytes: ByteArray,
    targetWidthMm: Float = 70f
): Pair<ByteArray?, String> {
    val lower = fileName.lowercase(Locale.ROOT)

    return try {
        when {
            lower.endsWith(".plt") || lower.endsWith(".hpgl") -> {
                val prepared = preparePltForPlotter(bytes)

                prepared to
                        "PLT/HPGL файл принят без конвертации"
            }

            lower.endsWith(".svg") -> {
                val svgText =
                    bytes.toString(Charsets.UTF_8)

                convertSvgToHpglBasic(
                    svgText = svgText,
                    targetWidthMm = targetWidthMm
                ).let {
                    it to
                            "SVG сконвертирован в PLT/HPGL"
                }
            }

            lower.endsWith(".eps") -> {
                null to
                        "EPS напрямую на Android пока не разбираем. Экспортируй из Corel/Illustrator в SVG или PLT."
            }

            lower.endsWith(".cdr") -> {
                null to
                        "CDR — закрытый формат Corel. Для Android нужен серверный конвертер. Пока экспортируй CDR в SVG/PLT."
            }

            else -> {
                null to
                        "Формат не поддержан. Используй SVG, PLT или HPGL."
            }
        }

    } catch (e: Exception) {
        null to "Ошибка конвертации: ${e.message}"
    }
}

/**
 * Returns null when openInputStream returns null, when decoding fails, or on any exception; the
 * image is decoded at full size.
 */
fun loadBitmapFromUri(
    context: Context,
    uri: Uri
): Bitmap? {
    return try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Queues a one-page PDF print job with the bitmap stretched to the skin size times scalePercent
 * and centred on the page; the bitmap's own aspect ratio is not kept. The returned text only says
 * the dialog was opened. The page is drawn later, when the print framework calls onWrite, so the
 * bitmap must still be usable then.
 */
fun printSkinBitmap(
    context: Context,
    bitmap: Bitmap,
    skinWidthMm: Float,
    skinHeightMm: Float,
    scalePercent: Float,
    jobName: String
): String {
    return try {
        val printManager = context.getSystemService(
            Context.PRINT_SERVICE
        ) as PrintManager

        val adapter = object : PrintDocumentAdapter() {
            private var printAttributes: PrintAttributes? = null

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                metadata: Bundle?
            ) {
                // Saved so that onWrite builds the PDF with the media size and margins the user
                // picked.
                printAttributes = newAttributes

                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }

                val info = PrintDocumentInfo.Builder("$jobName.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build()

                // true tells the framework the layout changed, so it asks for a fresh write.
                callback?.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                try {
                    // Fallback for a write that arrives before any layout.
                    val attrs = printAttributes ?: PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build()

                    val pdf = PrintedPdfDocument(context, attrs)
                    val page = pdf.startPage(0)
                    val canvas = page.canvas

                    canvas.drawColor(Color.WHITE)

                    // Pages from PrintedPdfDocument are measured in points, 72 per inch, so one
                    // millimetre is about 2.835 points.
                    val mmToPt = 72f / 25.4f

                    // Размер скина на листе с учётом масштаба, по центру страницы.
                    val targetWidth =
                        skinWidthMm.coerceAtLeast(1f) * mmToPt * (scalePercent.coerceAtLeast(1f) / 100f)
                    // Example: 70 x 150 mm at 100% gives about 198.4 x 425.2 points. The scale is
                    // at least 1%, so the image keeps a visible size.
                    val targetHeight =
                        skinHeightMm.coerceAtLeast(1f) * mmToPt * (scalePercent.coerceAtLeast(1f) / 100f)

                    val left = (canvas.width - targetWidth) / 2f
                    val top = (canvas.height - targetHeight) / 2f

                    val src = Rect(
                        0,
                        0,
                        bitmap.width,
                        bitmap.height
                    )

                    val dst = RectF(
                        left,
                        top,
                        left + targetWidth,
                        top + targetHeight
                    )

                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        isFilterBitmap = true
                        isDither = true
                    }

                    canvas.drawBitmap(bitmap, src, dst, paint)

                    pdf.finishPage(page)

                    // The page is already drawn at this point, so the document is closed here to
                    // free it even though nothing is written.
                    if (destination == null) {
                        callback?.onWriteFailed("Нет файла назначения печати")
                        pdf.close()
                        return
                    }

                    try {
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            pdf.writeTo(output)
                        }
                    } finally {
                        pdf.close()
                    }
                    // Reports all pages as written whatever range pages asked for, since the
                    // document has only one page.
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback?.onWriteFailed(e.message)
                }
            }
        }

        // Initial dialog settings: landscape A4, colour and no minimum margins. The user can
        // change them, and onLayout then passes the new ones in.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(
                PrintAttributes.MediaSize.ISO_A4.asLandscape()
            )
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        printManager.print(
            jobName,
            adapter,
            attributes
        )

        "Окно печати открыто. Выбери Epson-принтер и печатай."
    } catch (e: Exception) {
        "Ошибка печати:\n${e.message}"
    }
}

/**
 * Draws L-shaped marks just outside each corner of finalRect and a light outline of bleedRect.
 * Each mark's corner sits gap (1.5 mm) outward on both axes, and its two arms of markLength (4 mm)
 * point away from the skin, following the signs sx and sy. Stroke widths are in canvas units,
 * which are points on a PDF page.
 */
fun drawSkinRegistrationMarks(
    canvas: Canvas,
    finalRect: RectF,
    bleedRect: RectF,
    mmToPt: Float
) {
    val black = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 0.35f
        style = Paint.Style.STROKE
    }

    val thinGray = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        strokeWidth = 0.25f
        style = Paint.Style.STROKE
    }

    val markLength = 4f * mmToPt
    val gap = 1.5f * mmToPt

    fun corner(x: Float, y: Float, sx: Float, sy: Float) {
        canvas.drawLine(x, y, x + sx * markLength, y, black)
        canvas.drawLine(x, y, x, y + sy * markLength, black)
    }

    corner(finalRect.left - gap, finalRect.top - gap, -1f, -1f)
    corner(finalRect.right + gap, finalRect.top - gap, 1f, -1f)
    corner(finalRect.left - gap, finalRect.bottom + gap, -1f, 1f)
    corner(finalRect.right + gap, finalRect.bottom + gap, 1f, 1f)

    canvas.drawRect(bleedRect, thinGray)
}

/**
 * Prints the skin at a fixed offset from the sheet's top-left corner rather than centred, with
 * bleed around it and registration marks. The image is placed by scalePercent and the move
 * percentages. The offset constant is the default of buildSkinCutHpglWithPrintOffset, so the cut
 * program starts the same distance from its origin as the skin does from the sheet corner.
 */
fun printSkinBitmapMasked(
    context: Context,
    bitmap: Bitmap,
    maskPoints: List<HpglPoint>,
    skinWidthMm: Float,
    skinHeightMm: Float,
    scalePercent: Float,
    moveXPercent: Float,
    moveYPercent: Float,
    jobName: String
): String {
    return try {
        val printManager = context.getSystemService(
            Context.PRINT_SERVICE
        ) as PrintManager

        val adapter = object : PrintDocumentAdapter() {
            private var printAttributes: PrintAttributes? = null

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                metadata: Bundle?
            ) {
                printAttributes = newAttributes

                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }

                val info = PrintDocumentInfo.Builder("$jobName.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build()

                callback?.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                try {
                    val attrs = printAttributes ?: PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build()

                    val pdf = PrintedPdfDocument(context, attrs)
                    val page = pdf.startPage(0)
                    val canvas = page.canvas

                    val pageRectPt = RectF(
                        0f,
                        0f,
                        canvas.width.toFloat(),
                        canvas.height.toFloat()
                    )

                    canvas.drawColor(Color.WHITE)

                    val mmToPt = 72f / 25.4f

                    val finalWidthPt = skinWidthMm.coerceAtLeast(1f) * mmToPt
                    val finalHeightPt = skinHeightMm.coerceAtLeast(1f) * mmToPt

                    val bleedPt = SKIN_PRINT_BLEED_MM * mmToPt

                    // Скин начинается в 10 мм от края листа.
                    val marginPt = SKIN_PRINT_MARK_OFFSET_MM * mmToPt

                    val finalLeft = marginPt
                    val finalTop = marginPt

                    val finalRect = RectF(
                        finalLeft,
                        finalTop,
                        finalLeft + finalWidthPt,
                        finalTop + finalHeightPt
                    )

                    // The bleed rectangle grows the skin by SKIN_PRINT_BLEED_MM on every side; the
                    // image is sized from it and clipped to it.
                    val bleedRect = RectF(
                        finalRect.left - bleedPt,
                        finalRect.top - bleedPt,
                        finalRect.right + bleedPt,
                        finalRect.bottom + bleedPt
                    )

                    // The image starts at the bleed box size, is scaled about its centre, then
                    // shifted by percentages of the finished skin size. Example: a 70 mm skin is
                    // about 198.4 points wide, so moveXPercent 10 moves the image about 19.8
                    // points right. scalePercent 110 makes the image 10% larger than the bleed
                    // box, so it spills 5% past each side before clipping.
                    val drawScale = scalePercent.coerceAtLeast(1f) / 100f
                    val moveXPt = finalRect.width() * moveXPercent / 100f
                    val moveYPt = finalRect.height() * moveYPercent / 100f

                    val baseImageWidth = finalRect.width() + bleedPt * 2f
                    val baseImageHeight = finalRect.height() + bleedPt * 2f

                    val currentImageWidth = baseImageWidth * drawScale
                    val currentImageHeight = baseImageHeight * drawScale

                    val imageLeft =
                        bleedRect.left +
                                (baseImageWidth - currentImageWidth) / 2f +
                                moveXPt

                    val imageTop =
                        bleedRect.top +
                                (baseImageHeight - currentImageHeight) / 2f +
                                moveYPt

                    val src = Rect(
                        0,
                        0,
                        bitmap.width,
                        bitmap.height
                    )

                    val dst = RectF(
                        imageLeft,
                        imageTop,
                        imageLeft + currentImageWidth,
                        imageTop + currentImageHeight
                    )

                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        isFilterBitmap = true
                        isDither = true
                    }

                    // Печатаем картинку с запасом, но БЕЗ HPGL-маски.
                    canvas.save()
                    // save and restore confine the clip to the image, so the marks drawn next can
                    // sit outside the bleed box.
                    canvas.clipRect(bleedRect)
                    canvas.drawBitmap(bitmap, src, dst, paint)
                    canvas.restore()

                    // Marks are drawn after the image, so they lie on top of it and are not
                    // clipped.
                    drawSkinRegistrationMarks(
                        canvas = canvas,
                        finalRect = finalRect,
                        bleedRect = bleedRect,
                        mmToPt = mmToPt
                    )

                    pdf.finishPage(page)

                    if (destination == null) {
                        callback?.onWriteFailed("Нет файла назначения печати")
                        pdf.close()
                        return
                    }

                    try {
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            pdf.writeTo(output)
                        }
                    } finally {
                        pdf.close()
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback?.onWriteFailed(e.message)
                }
            }
        }

        // Portrait A4 here, unlike the landscape default in printSkinBitmap; portrait A4 is also
        // the fallback in onWrite.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        printManager.print(
            jobName,
            adapter,
            attributes
        )

        "Окно печати открыто. Добавлен запас 10 мм вокруг скина и метки реза в 10 мм от края листа."
    } catch (e: Exception) {
        "Ошибка печати:\n${e.message}"
    }
}
