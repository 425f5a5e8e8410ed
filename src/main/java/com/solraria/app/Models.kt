/*
 * Holds app-wide constants and seed data: storage names and keys, plotter setting keys and
 * language values, default stores, accounts and patterns. It also has small helpers that build the
 * USB permission PendingIntent, label roles, resolve server addresses and pick a per-store API
 * key. No mutable state lives here. filmTypes and CUSTOMSKINS_SERVER_URL are getters, so each read
 * recomputes them, while customskinsCatalogServerUrl is fixed once when the file's properties are
 * initialized.
 */
package com.solraria.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Locale

/**
 * Action of the USB permission broadcast that usbPermissionPendingIntent sends; a receiver must
 * filter on this same string to get the result.
 */
const val ACTION_USB_PERMISSION = "com.solraria.app.USB_PERMISSION"

const val STORE_PREFS_NAME = "solraria_store_prefs"
const val STORE_NAME_KEY = "store_name"
const val STORE_CUTS_LEFT_KEY = "store_cuts_left"
const val STORE_ACCOUNTS_KEY = "store_accounts"

const val EMPLOYEE_ACCOUNTS_PREFS_NAME = "solraria_employee_accounts_prefs"
const val EMPLOYEE_ACCOUNTS_LIST_KEY = "employee_accounts_list"

const val ADJUSTMENT_PREFS_NAME = "solraria_adjustment_prefs"
const val CUT_HISTORY_PREFS_NAME = "solraria_cut_history_prefs"
const val CUT_HISTORY_LIST_KEY = "cut_history_list"
const val AUDIT_LOG_PREFS_NAME = "solraria_audit_log_prefs"
const val AUDIT_LOG_LIST_KEY = "audit_log_list"

const val WARRANTY_PREFS_NAME = "solraria_warranty_prefs"
const val WARRANTY_LIST_KEY = "warranty_list"

const val STORE_ROLE_LIMITS_PREFS_NAME = "solraria_store_role_limits_prefs"
const val STORE_ROLE_LIMITS_LIST_KEY = "store_role_limits_list"

const val STORE_LICENSE_PREFS_NAME = "solraria_store_license_prefs"
const val STORE_LICENSE_LIST_KEY = "store_license_list"

const val ONLINE_PATTERNS_PREFS_NAME = "solraria_online_patterns_prefs"
const val ONLINE_PATTERNS_LIST_KEY = "online_patterns_list"

/**
 * As a getter, this re-reads the system property on every access, so a property set later still
 * takes effect.
 */
val CUSTOMSKINS_SERVER_URL get() = serverUrl("https://patterns-server.example")

/**
 * The system property solraria.server.url points every server of the app at one host instead of
 * its own, such as the stand-in server of stubs/ on this machine. Unset, each keeps its address.
 */
fun serverUrl(defaultUrl: String): String =
    System.getProperty("solraria.server.url")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: defaultUrl

/**
 * Computed once during top-level initialization, so unlike CUSTOMSKINS_SERVER_URL it keeps
 * whatever the property held at that moment.
 */
val customskinsCatalogServerUrl = CUSTOMSKINS_SERVER_URL

const val OFFLINE_RESERVE_PREFS_NAME = "solraria_offline_reserve_prefs"
const val OFFLINE_RESERVE_LIST_KEY = "offline_reserve_list"
const val OFFLINE_RESERVE_LIMIT = 30

const val PLOTTER_SETTINGS_PREFS_NAME = "solraria_plotter_settings"

const val PLOTTER_SPEED_KEY = "plotter_speed"

const val PLOTTER_PASSES_KEY = "plotter_passes"

const val PLOTTER_FORCE_KEY = "plotter_force"

const val PLOTTER_LANGUAGE_KEY = "plotter_language"

const val PLOTTER_LANGUAGE_AUTO = "AUTO"

const val PLOTTER_LANGUAGE_HPGL = "HP-GL"

const val PLOTTER_LANGUAGE_GPGL = "GP-GL"

/**
 * The L suffix makes this a Long, so it mixes with Long arithmetic without conversion.
 */
const val FREE_TRIAL_DAYS = 3L

const val A3_CELLS_PER_SHEET = 6

const val SKIN_PRINT_MARK_OFFSET_MM = 10f

const val SKIN_PRINT_BLEED_MM = 10f

/**
 * Four stores, one per line as name, pipe, number; the names match storeUsers and, once
 * lowercased, the cases in customskinsApiKeyForStore.
 */
const val DEFAULT_STORES_TEXT = """Томск|100
Иркутск|100
Ульяновск|100
Новосибирск|100"""

const val SUPPORT_PHONE = "+7 900 000 00 00"

const val SUPPORT_MAX_URL = "https://max.ru/"

const val FILM_STOCK_PREFS_NAME = "solraria_film_stock_prefs"

const val FILM_STOCK_LIST_KEY = "film_stock_list"

val adminAccount = AdminAccount(
    login = "admin",
    password = "ADMIN_PASSWORD_PLACEHOLDER"
)

val storeUsers = listOf(
    StoreUser("Томск", "tomsk", "1111"),
    StoreUser("Иркутск", "irkutsk", "2222"),
    StoreUser("Ульяновск", "ulyanovsk", "3333"),
    StoreUser("Новосибирск", "novosib", "4444")
)

/**
 * Each account carries its store name; the single OWNER entry is filed under Томск alongside that
 * store's staff.
 */
val defaultEmployeeAccounts = listOf(
    EmployeeAccount("Томск", "ivan", "1234", "Иван", UserRole.EMPLOYEE),
    EmployeeAccount("Томск", "oleg", "1234", "Олег", UserRole.EMPLOYEE),
    EmployeeAccount("Томск", "anna", "1234", "Анна", UserRole.EMPLOYEE),
    EmployeeAccount("Томск", "tomsk_admin", "1234", "Админ Томск", UserRole.ADMIN),

    EmployeeAccount("Иркутск", "ira", "1234", "Ира", UserRole.EMPLOYEE),
    EmployeeAccount("Иркутск", "dima", "1234", "Дима", UserRole.EMPLOYEE),
    EmployeeAccount("Иркутск", "irk_admin", "1234", "Админ Иркутск", UserRole.ADMIN),

    EmployeeAccount("Ульяновск", "alex", "1234", "Алекс", UserRole.EMPLOYEE),
    EmployeeAccount("Ульяновск", "maria", "1234", "Мария", UserRole.EMPLOYEE),
    EmployeeAccount("Ульяновск", "ulyanovsk_admin", "1234", "Админ Ульяновск", UserRole.ADMIN),

    EmployeeAccount("Новосибирск", "max", "1234", "Макс", UserRole.EMPLOYEE),
    EmployeeAccount("Новосибирск", "sergey", "1234", "Сергей", UserRole.EMPLOYEE),
    EmployeeAccount("Новосибирск", "nsk_admin", "1234", "Админ Новосибирск", UserRole.ADMIN),

    EmployeeAccount("Томск", "owner", "9999", "Владелец", UserRole.OWNER)
)

/**
 * All four entries share one brand and model; the two test squares pass null as the second
 * argument, where the others pass a drawable resource.
 */
val allPatterns = listOf(
    DevicePattern(
        brand = "Apple",
        model = "iPhone 15 Pro Max",
        pattern = PatternItem("Тест квадрат", null, pltFileName = "square.plt")
    ),
    DevicePattern(
        brand = "Apple",
        model = "iPhone 15 Pro Max",
        pattern = PatternItem("Тест квадрат 10mm", null, pltFileName = "test_square_10mm_hpgl.plt")
    ),
    DevicePattern(
        brand = "Apple",
        model = "iPhone 15 Pro Max",
        pattern = PatternItem("Экран", R.drawable.iphone_15_pro_max_screen, pltFileName = "iphone_15_pro_max_screen.plt")
    ),
    DevicePattern(
        brand = "Apple",
        model = "iPhone 15 Pro Max",
        pattern = PatternItem("Корпус максимальное", R.drawable.iphone_15_pro_max_body, pltFileName = "iphone_15_pro_max_body.plt")
    )
)

/**
 * Recomputed on each read; when currentFilmTypeNames returns an empty list, the single default
 * entry is used instead, so the result is never empty.
 */
val filmTypes: List<String>
    get() = currentFilmTypeNames().ifEmpty { listOf("Пленка") }

fun usbPermissionPendingIntent(context: Context): PendingIntent {
    val permissionIntent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
    // FLAG_MUTABLE lets the system add the device and granted extras; Android 14 accepts a mutable
    // PendingIntent only for an explicit intent, hence the package. With the fixed
    // request code 0, FLAG_UPDATE_CURRENT makes repeated calls update one shared PendingIntent
    // rather than create a new one each time.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE

    return PendingIntent.getBroadcast(context, 0, permissionIntent, flags)
}

/**
 * The when has no else branch and must be exhaustive over UserRole, so adding a role stops
 * compilation until a label is added here.
 */
fun roleText(role: UserRole): String {
    return when (role) {
        UserRole.EMPLOYEE -> "Мастер"
        UserRole.ADMIN -> "Админ точки"
        UserRole.OWNER -> "Владелец"
    }
}

/**
 * Input is trimmed and lowercased with Locale.ROOT, so " ТОМСК " reaches the first case; any name
 * outside the four stores yields an empty string.
 */
fun customskinsApiKeyForStore(storeName: String): String {
    return when (storeName.trim().lowercase(Locale.ROOT)) {
        "томск" -> "CS_TOMSK_2026_CHANGE_ME"
        "иркутск" -> "CS_IRKUTSK_2026_CHANGE_ME"
        "ульяновск" -> "CS_ULYANOVSK_2026_CHANGE_ME"
        "новосибирск" -> "CS_NSK_2026_CHANGE_ME"
        else -> ""
    }
}
