/*
 * Stores per-store data in SharedPreferences as newline-separated, pipe-delimited text: store
 * accounts with remaining cuts, store licenses with trial, activation and block fields, and an
 * audit log. Load functions parse that text back and skip malformed lines. The list helpers never
 * write anything and return new lists, so callers must pass their results to the matching save
 * function to persist them. License helpers derive activity, end time, days left, reminder and
 * status text from the trial end, activation end and blocked flag, compared with a caller-supplied
 * time.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatDate(timeMillis: Long): String {
    val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return format.format(Date(timeMillis))
}

fun loadStoreName(context: Context): String {
    val prefs = context.getSharedPreferences("solraria_store_prefs", Context.MODE_PRIVATE)
    return prefs.getString("store_name", "Томск") ?: "Томск"
}

fun loadStoreAccounts(context: Context): List<StoreAccount> {
    val prefs = context.getSharedPreferences("solraria_store_prefs", Context.MODE_PRIVATE)
    val raw = prefs.getString("store_accounts", null)
    // When nothing is stored, or the stored text is blank, four default stores with 100 cuts each
    // are used.
    val source = if (raw.isNullOrBlank()) "Томск|100\nИркутск|100\nУльяновск|100\nНовосибирск|100" else raw
    return source.lines().mapNotNull { line ->
        val parts = line.split('|')
        // Lines without a '|' are dropped, and fields after the second are ignored.
        if (parts.size < 2) return@mapNotNull null
        val name = parts[0].trim()
        // A non-numeric count keeps the store but gives it 0 cuts.
        val cuts = parts[1].toIntOrNull() ?: 0
        if (name.isBlank()) null else StoreAccount(name, cuts)
    }
}

fun saveStoreAccounts(context: Context, stores: List<StoreAccount>, activeStoreName: String) {
    // Names are written without encoding, so a name must not contain '|' or a line break if it is
    // to load back as the same store.
    val text = stores.joinToString("\n") { "${it.name}|${it.cutsLeft}" }
    context.getSharedPreferences("solraria_store_prefs", Context.MODE_PRIVATE)
        .edit()
        .putString("store_accounts", text)
        .putString("store_name", activeStoreName)
        .apply()
}

fun getCutsForStore(stores: List<StoreAccount>, storeName: String): Int {
    // An unknown store gives 0, the same as a store that has used all its cuts; with duplicate
    // names the first entry wins.
    return stores.firstOrNull { it.name == storeName }?.cutsLeft ?: 0
}

fun updateStoreCuts(stores: List<StoreAccount>, storeName: String, newCutsLeft: Int): List<StoreAccount> {
    return stores.map {
        if (it.name == storeName) it.copy(cutsLeft = newCutsLeft) else it
    }
}

fun addCutsToStore(stores: List<StoreAccount>, storeName: String, amount: Int): List<StoreAccount> {
    return stores.map {
        // The amount is not clamped, so a negative amount can take cuts below zero, for example 3
        // + (-5) = -2.
        if (it.name == storeName) it.copy(cutsLeft = it.cutsLeft + amount) else it
    }
}

fun loadStoreLicenses(context: Context): List<StoreLicenseItem> {
    val prefs = context.getSharedPreferences("solraria_store_license_prefs", Context.MODE_PRIVATE)
    val raw = prefs.getString("store_license_list", "") ?: ""
    if (raw.isBlank()) return emptyList()

    return raw.lines().mapNotNull { line ->
        val p = line.split("|")
        // Lines with fewer than five fields are skipped; unparsable times become 0 and anything
        // other than "true" or "false" reads as not blocked.
        if (p.size < 5) return@mapNotNull null
        StoreLicenseItem(
            storeName = Uri.decode(p[0]),
            trialStartedAt = p[1].toLongOrNull() ?: 0L,
            trialEndsAt = p[2].toLongOrNull() ?: 0L,
            activatedUntil = p[3].toLongOrNull() ?: 0L,
            blocked = p[4].toBooleanStrictOrNull() ?: false
        )
    }
}

fun saveStoreLicenses(context: Context, licenses: List<StoreLicenseItem>) {
    val raw = licenses.joinToString("\n") { license ->
        listOf(Uri.encode(license.storeName), license.trialStartedAt.toString(), license.trialEndsAt.toString(), license.activatedUntil.toString(), license.blocked.toString()).joinToString("|")
    }
    context.getSharedPreferences("solraria_store_license_prefs", Context.MODE_PRIVATE).edit().putString("store_license_list", raw).apply()
}

fun getStoreLicense(licenses: List<StoreLicenseItem>, storeName: String): StoreLicenseItem? {
    return licenses.firstOrNull { it.storeName == storeName }
}

fun ensureTrialLicense(licenses: List<StoreLicenseItem>, storeName: String, now: Long = System.currentTimeMillis()): Pair<List<StoreLicenseItem>, StoreLicenseItem> {
    // An existing license is returned as it is, even if it is expired or blocked, and the list is
    // left unchanged.
    getStoreLicense(licenses, storeName)?.let { return licenses to it }
    // Trial lasts three days
    val trial = StoreLicenseItem(storeName = storeName, trialStartedAt = now, trialEndsAt = now + 3L * 24L * 60L * 60L * 1000L, activatedUntil = 0L, blocked = false)
    return (licenses + trial) to trial
}

fun updateStoreLicense(licenses: List<StoreLicenseItem>, item: StoreLicenseItem): List<StoreLicenseItem> {
    // Removes every entry with that name and appends the new one, so the updated license moves to
    // the end of the list.
    return licenses.filterNot { it.storeName == item.storeName } + item
}

fun isLicenseActive(license: StoreLicenseItem?, now: Long = System.currentTimeMillis()): Boolean {
    // A store with no license record counts as active.
    if (license == null) return true
    if (license.blocked) return false
    return license.trialEndsAt > now || license.activatedUntil > now
}

fun licenseEndsAt(license: StoreLicenseItem?): Long {
    if (license == null) return 0L
    // Takes the later of the two end times, so the result is 0 only when neither is set.
    return maxOf(license.trialEndsAt, license.activatedUntil)
}

fun daysUntilLicenseEnd(license: StoreLicenseItem?, now: Long = System.currentTimeMillis()): Long {
    val end = licenseEndsAt(license)
    // -1 means there is no end time at all, which is distinct from 0, meaning already ended.
    if (end <= 0L) return -1L
    val diff = end - now
    if (diff <= 0L) return 0L
    // Rounds up to whole days: 1 ms left gives 1, exactly 24 h gives 1, and 24 h plus 1 ms gives
    // 2.
    return (diff + 24L * 60L * 60L * 1000L - 1L) / (24L * 60L * 60L * 1000L)
}

fun shouldShowSubscriptionReminder(license: StoreLicenseItem?, now: Long = System.currentTimeMillis()): Boolean {
    if (license == null || license.blocked) return false
    if (!isLicenseActive(license, now)) return false
    val daysLeft = daysUntilLicenseEnd(license, now)
    // The reminder shows only in the last three rounded-up days; the results 0 and -1 are
    // excluded.
    return daysLeft in 1..3
}

fun licenseStatusText(license: StoreLicenseItem?, now: Long = System.currentTimeMillis()): String {
    if (license == null) return "Пробный период ещё не начат"
    if (license.blocked) return "Заблокировано владельцем"
    // Activation is checked before the trial, so the activation date is shown whenever both are
    // still running.
    if (license.activatedUntil > now) return "Активировано до ${formatDate(license.activatedUntil)}"
    if (license.trialEndsAt > now) return "Пробный период до ${formatDate(license.trialEndsAt)}"
    return "Пробный период закончился. Нужна активация владельцем."
}

fun activateStoreLicense(licenses: List<StoreLicenseItem>, storeName: String, days: Int, now: Long = System.currentTimeMillis()): List<StoreLicenseItem> {
    val current = getStoreLicense(licenses, storeName)
    // Days are added on top of an unexpired activation: with activatedUntil at now + 2 days and
    // days = 30, the new end is now + 32 days.
    val startFrom = maxOf(current?.activatedUntil ?: 0L, now)
    val dayMs = 24L * 60L * 60L * 1000L
    // Fewer than 1 day counts as 1 day, and activation always clears the block. A store with no
    // record gets a trial that ends now.
    val updated = StoreLicenseItem(storeName = storeName, trialStartedAt = current?.trialStartedAt ?: now, trialEndsAt = current?.trialEndsAt ?: now, activatedUntil = startFrom + days.coerceAtLeast(1) * dayMs, blocked = false)
    return updateStoreLicense(licenses, updated)
}

fun blockStoreLicense(licenses: List<StoreLicenseItem>, storeName: String, blocked: Boolean): List<StoreLicenseItem> {
    val current = getStoreLicense(licenses, storeName)
    // An unknown store gets a new record with both end times 0, so it stays inactive until it is
    // activated.
    val updated = current?.copy(blocked = blocked) ?: StoreLicenseItem(storeName, System.currentTimeMillis(), 0L, 0L, blocked)
    return updateStoreLicense(licenses, updated)
}

fun saveAuditLog(context: Context, logs: List<AuditLogItem>) {
    // Only the last 500 entries are written, and older ones are dropped.
    val raw = logs.takeLast(500).joinToString("\n") {
        listOf(Uri.encode(it.storeName), Uri.encode(it.employeeName), Uri.encode(it.action), it.createdAt.toString()).joinToString("|")
    }
    context.getSharedPreferences(AUDIT_LOG_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(AUDIT_LOG_LIST_KEY, raw).apply()
}

private const val ONLINE_PATTERN_SYNC_META_PREFS_NAME = "online_pattern_sync_meta_v17"
private const val ONLINE_PATTERN_LAST_LOCAL_COUNT_KEY = "localPatternCount"
private const val ONLINE_PATTERN_LAST_SERVER_COUNT_KEY = "lastServerPatternCount"
private const val ONLINE_PATTERN_LAST_SYNC_TIME_KEY = "lastSyncTime"

/**
 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
 */
private const val ONLINE_PATTERN_FAST_SKIP_MS = 60 * 60 * 1000L
