/*
 * Keeps audit log, employee account, role limit and offline reserve lists in shared preferences as
 * newline-separated records whose fields are joined by '|', with text fields passed through
 * Uri.encode so separators inside them survive the split. Each save replaces the whole stored
 * string, and each load splits it back line by line, skipping lines with too few fields. Role
 * limits and reserve entries are keyed by exact store name: lookups fall back to defaults when a
 * store has no entry, and the update functions only return a new list, so callers must pass it to
 * the matching save function for the change to persist.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri

// Functions that load and save audit log, employee account, store role limit and
// offline reserve data in shared preferences, and that check role limits and
// reserve availability.

fun loadAuditLog(context: Context): List<AuditLogItem> {
    val prefs = context.getSharedPreferences(AUDIT_LOG_PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(AUDIT_LOG_LIST_KEY, "") ?: ""

    if (raw.isBlank()) {
        return emptyList()
    }

    return raw
        .lines()
        .mapNotNull { line ->
            val parts = line.split("|")
            if (parts.size < 4) {
                return@mapNotNull null
            }

            // Fields are positional; a non-numeric fourth field becomes 0L instead of dropping the
            // line, and any fields past the fourth are ignored.
            AuditLogItem(
                Uri.decode(parts[0]),
                Uri.decode(parts[1]),
                Uri.decode(parts[2]),
                parts[3].toLongOrNull() ?: 0L
            )
        }
}

fun saveEmployeeAccounts(
    context: Context,
    employees: List<EmployeeAccount>
) {
    // Role is written as its enum name and blocked as true or false, both unencoded, so they must
    // not contain '|'.
    val raw = employees.joinToString("\n") { item ->
        listOf(
            Uri.encode(item.storeName),
            Uri.encode(item.login),
            Uri.encode(item.password),
            Uri.encode(item.employeeName),
            item.role.name,
            item.blocked.toString()
        ).joinToString("|")
    }

    context.getSharedPreferences(EMPLOYEE_ACCOUNTS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(EMPLOYEE_ACCOUNTS_LIST_KEY, raw)
        .apply()
}

fun loadEmployeeAccounts(context: Context): List<EmployeeAccount> {
    val prefs = context.getSharedPreferences(EMPLOYEE_ACCOUNTS_PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(EMPLOYEE_ACCOUNTS_LIST_KEY, "") ?: ""

    // Saving an empty list stores an empty string, so the next load returns
    // defaultEmployeeAccounts rather than an empty list.
    if (raw.isBlank()) {
        return defaultEmployeeAccounts
    }

    return raw
        .lines()
        .mapNotNull { line ->
            val parts = line.split("|")

            // Five fields are required and the sixth is optional; a five-field line, or one whose
            // sixth field is not exactly "true" or "false", loads as not blocked.
            if (parts.size < 5) {
                return@mapNotNull null
            }

            // UserRole.valueOf throws on an unknown role name, and the catch drops only that line.
            try {
                EmployeeAccount(
                    storeName = Uri.decode(parts[0]),
                    login = Uri.decode(parts[1]),
                    password = Uri.decode(parts[2]),
                    employeeName = Uri.decode(parts[3]),
                    role = UserRole.valueOf(parts[4]),
                    blocked = parts.getOrNull(5)?.toBooleanStrictOrNull() ?: false
                )
            } catch (_: Exception) {
                null
            }
        }
}

fun saveStoreRoleLimits(
    context: Context,
    limits: List<StoreRoleLimit>
) {
    val raw = limits.joinToString("\n") { item ->
        listOf(
            Uri.encode(item.storeName),
            item.adminLimit.toString(),
            item.employeeLimit.toString()
        ).joinToString("|")
    }

    context.getSharedPreferences(STORE_ROLE_LIMITS_PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(STORE_ROLE_LIMITS_LIST_KEY, raw)
        .apply()
}

fun defaultRoleLimits(stores: List<StoreAccount>): List<StoreRoleLimit> {
    // These 1 and 3 defaults match the fallbacks used in loadStoreRoleLimits and getRoleLimit.
    return stores.map { store ->
        StoreRoleLimit(
            storeName = store.name,
            adminLimit = 1,
            employeeLimit = 3
        )
    }
}

fun loadStoreRoleLimits(
    context: Context,
    stores: List<StoreAccount>
): List<StoreRoleLimit> {
    val prefs = context.getSharedPreferences(STORE_ROLE_LIMITS_PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(STORE_ROLE_LIMITS_LIST_KEY, "") ?: ""

    if (raw.isBlank()) {
        return defaultRoleLimits(stores)
    }

    val loaded = raw
        .lines()
        .mapNotNull { line ->
            val parts = line.split("|")

            if (parts.size < 3) {
                return@mapNotNull null
            }

            // Each limit that is not a number falls back on its own, so "Kyiv|x|5" loads as admin
            // 1, employee 5. Duplicate store lines are all kept, and getRoleLimit uses the first.
            StoreRoleLimit(
                storeName = Uri.decode(parts[0]),
                adminLimit = parts[1].toIntOrNull() ?: 1,
                employeeLimit = parts[2].toIntOrNull() ?: 3
            )
        }

    // Every store in the given list ends up with a limit; loaded entries for stores not in that
    // list are kept as well.
    val missingStores = stores.filter { store ->
        loaded.none { it.storeName == store.name }
    }.map { store ->
        StoreRoleLimit(
            storeName = store.name,
            adminLimit = 1,
            employeeLimit = 3
        )
    }

    return loaded + missingStores
}

fun getRoleLimit(
    limits: List<StoreRoleLimit>,
    storeName: String
): StoreRoleLimit {
    return limits.firstOrNull { it.storeName == storeName }
        ?: StoreRoleLimit(storeName, 1, 3)
}

fun updateRoleLimit(
    limits: List<StoreRoleLimit>,
    item: StoreRoleLimit
): List<StoreRoleLimit> {
    // Every entry for that store is removed and the new one is appended, so the store moves to the
    // end: [A, B] updated for A gives [B, A'].
    return limits.filter { it.storeName != item.storeName } + item
}

fun canAddRoleToStore(
    employees: List<EmployeeAccount>,
    limits: List<StoreRoleLimit>,
    storeName: String,
    role: UserRole
): Boolean {
    // OWNER is never limited, so counting is skipped for it.
    if (role == UserRole.OWNER) return true

    val limit = getRoleLimit(limits, storeName)

    // Counts match the store name exactly and include blocked accounts.
    val currentAdmins = employees.count {
        it.storeName == storeName && it.role == UserRole.ADMIN
    }

    val currentEmployees = employees.count {
        it.storeName == storeName && it.role == UserRole.EMPLOYEE
    }

    // The comparison is strict, so with employeeLimit 3 and three employees already in the store,
    // adding a fourth returns false.
    return when (role) {
        UserRole.ADMIN -> currentAdmins < limit.adminLimit
        UserRole.EMPLOYEE -> currentEmployees < limit.employeeLimit
        UserRole.OWNER -> true
    }
}

fun loadOfflineReserve(context: Context): List<OfflineReserveItem> {
    val prefs = context.getSharedPreferences("solraria_offline_reserve_prefs", Context.MODE_PRIVATE)
    val raw = prefs.getString("offline_reserve_list", "") ?: ""

    if (raw.isBlank()) {
        return emptyList()
    }

    return raw
        .lines()
        .mapNotNull { line ->
            val parts = line.split("|")

            if (parts.size < 3) {
                return@mapNotNull null
            }

            // A non-numeric used count loads as 0, and locked is true only for the exact text
            // "true".
            OfflineReserveItem(
                storeName = Uri.decode(parts[0]),
                used = parts[1].toIntOrNull() ?: 0,
                locked = parts[2].toBooleanStrictOrNull() ?: false
            )
        }
}

fun saveOfflineReserve(
    context: Context,
    reserve: List<OfflineReserveItem>
) {
    val raw = reserve.joinToString("\n") { item ->
        listOf(
            Uri.encode(item.storeName),
            item.used.toString(),
            item.locked.toString()
        ).joinToString("|")
    }

    context.getSharedPreferences("solraria_offline_reserve_prefs", Context.MODE_PRIVATE)
        .edit()
        .putString("offline_reserve_list", raw)
        .apply()
}

fun getOfflineReserveItem(
    reserve: List<OfflineReserveItem>,
    storeName: String
): OfflineReserveItem {
    return reserve.firstOrNull { it.storeName == storeName }
        ?: OfflineReserveItem(
            storeName = storeName,
            used = 0,
            locked = false
        )
}

fun updateOfflineReserveItem(
    reserve: List<OfflineReserveItem>,
    item: OfflineReserveItem
): List<OfflineReserveItem> {
    // Same replace-and-append rule as updateRoleLimit, so at most one entry per store remains
    // after an update.
    return reserve.filter { it.storeName != item.storeName } + item
}

fun offlineReserveLeft(
    reserve: List<OfflineReserveItem>,
    storeName: String
): Int {
    val item = getOfflineReserveItem(reserve, storeName)
    if (item.locked) return 0
    // Each store has a reserve of 30 cuts: used 12 leaves 18, used 35 is clamped to 0, and a
    // locked store always gets 0.
    return (30 - item.used).coerceAtLeast(0)
}

fun visibleCutsWithOfflineReserve(
    cutsLeft: Int,
    reserve: List<OfflineReserveItem>,
    storeName: String
): Int {
    // The reserve is shown only when online cuts are zero or negative: cutsLeft 5 shows 5 whatever
    // the reserve, while cutsLeft 0 with 10 reserve cuts used shows 20.
    return if (cutsLeft > 0) {
        cutsLeft
    } else {
        offlineReserveLeft(reserve, storeName)
    }
}
