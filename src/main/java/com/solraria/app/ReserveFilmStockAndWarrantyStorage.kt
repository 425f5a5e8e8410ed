/*
 * Keeps per-store counters for cuts, the offline cut reserve, A3 film stock and phone warranties,
 * as immutable lists that each update function returns rebuilt. Cut accounting spends regular cuts
 * first, then the store's offline reserve, and once reserve cuts have been used the login helpers
 * swap passwords for a per-city code. Film stock counts sheets added and cells used per store and
 * film type, and reports what is left. Stock and warranties are saved to SharedPreferences as one
 * text value of pipe-separated, Uri-encoded lines, and parsed back line by line, dropping lines
 * that cannot be read.
 */
package com.solraria.app

import android.content.Context
import android.net.Uri

fun offlineReserveInfoText(cutsLeft: Int, reserve: List<OfflineReserveItem>, storeName: String): String {
        val info = getOfflineReserveItem(reserve, storeName)
        // Regular cuts win: while cutsLeft > 0 the reserve state is not shown at all, even if it
        // is locked.
        return when {
                cutsLeft > 0 -> "Основные резы: $cutsLeft"
                info.locked -> "Резы закончились. Резерв $OFFLINE_RESERVE_LIMIT/$OFFLINE_RESERVE_LIMIT использован. Нужен интернет и начисление владельцем."
                info.used > 0 -> "Оффлайн-резерв: осталось ${offlineReserveLeft(reserve, storeName)} из $OFFLINE_RESERVE_LIMIT"
                else -> "Основные резы закончились. Доступен оффлайн-резерв: $OFFLINE_RESERVE_LIMIT резов"
        }
}

fun cityEmergencyPassword(storeName: String): String {
        return when(storeName) {
                "Иркутск" -> "I2"
                "Томск" -> "T1"
                "Новосибирск" -> "N4"
                "Ульяновск" -> "U3"
                else -> "X0"
        }
}

fun isEmergencyPasswordActive(reserve: List<OfflineReserveItem>, storeName: String): Boolean {
        val info = getOfflineReserveItem(reserve, storeName)
        // Turns on after the first reserve cut and stays on until the reserve item is reset.
        return info.used > 0 || info.locked
}

fun passwordForStoreLogin(user: StoreUser, reserve: List<OfflineReserveItem>): String {
        // Any store user gets the city code while the reserve is in use; their own password
        // applies again after a reset.
        return if (isEmergencyPasswordActive(reserve, user.city)) cityEmergencyPassword(user.city) else user.password
}

fun passwordForEmployeeLogin(employee: EmployeeAccount, reserve: List<OfflineReserveItem>): String {
        // Only ADMIN employees switch to the city code; other roles always keep their own
        // password.
        return if (employee.role == UserRole.ADMIN && isEmergencyPasswordActive(reserve, employee.storeName)) {
                cityEmergencyPassword(employee.storeName)
        } else {
                employee.password
        }
}

fun resetOfflineReserveForStore(reserve: List<OfflineReserveItem>, storeName: String): List<OfflineReserveItem> {
        // Passes a zeroed item (used 0, not locked) for the store to updateOfflineReserveItem.
        return updateOfflineReserveItem(reserve, OfflineReserveItem(storeName, 0, false))
}

// Returns null when both the regular cuts and the store's offline reserve are exhausted.
fun useCutOrOfflineReserve(
        currentCutsLeft: Int,
        reserve: List<OfflineReserveItem>,
        storeName: String
): Pair<Int, List<OfflineReserveItem>>? {
        // A regular cut is spent first and the reserve list is returned unchanged, e.g. 3 cuts
        // left gives (2, reserve).
        if (currentCutsLeft > 0) return Pair(currentCutsLeft - 1, reserve)
        val info = getOfflineReserveItem(reserve, storeName)
        if (info.locked || info.used >= 30) {
                info.copy(locked = true, used = 30)
                return null
        }

        // With no regular cuts, each call adds one reserve cut and locks on reaching 30: used 28
        // becomes 29 unlocked, used 29 becomes 30 locked, and the next call returns null.
        val updatedInfo = info.copy(used = info.used + 1, locked = info.used + 1 >= 30)
        return Pair(0, updateOfflineReserveItem(reserve, updatedInfo))
}

/**
 * Long literals keep the product, 31,536,000,000 ms for 365 days, from overflowing Int.
 */
fun warrantyExpireDate(createdAt: Long): Long = createdAt + 365L * 24L * 60L * 60L * 1000L

fun isWarrantyActive(warranty: WarrantyItem): Boolean {
        val now = System.currentTimeMillis()
        // A used warranty is inactive regardless of age; the expiry instant itself still counts as
        // active.
        return !warranty.used && now <= warrantyExpireDate(warranty.createdAt)
}

fun defaultFilmStockForStore(storeName: String): List<FilmStockItem> {
        return filmTypes.map { FilmStockItem(storeName, it, 0, 0) }
}

fun saveFilmStock(context: Context, stock: List<FilmStockItem>) {
        // Uri.encode percent-encodes '|' and line breaks, so names cannot break the line and field
        // separators; counts are plain numbers.
        val safeText = stock.joinToString("\n") { item ->
                listOf(
                        Uri.encode(item.storeName),
                        Uri.encode(item.filmType),
                        item.sheetsAdded.toString(),
                        item.usedCells.toString()
                ).joinToString("|")
        }

        // The whole list replaces the saved value; apply() writes asynchronously.
        context.getSharedPreferences(FILM_STOCK_PREFS_NAME, Context.MODE_PRIVATE).edit().putString(FILM_STOCK_LIST_KEY, safeText).apply()
}

fun loadFilmStock(context: Context): List<FilmStockItem> {
        val savedText = context.getSharedPreferences(FILM_STOCK_PREFS_NAME, Context.MODE_PRIVATE).getString(FILM_STOCK_LIST_KEY, "").orEmpty()
        if (savedText.isBlank()) return emptyList()
        return savedText.lines().mapNotNull { line ->
                try {
                        val parts = line.split("|")
                        // Lines with fewer than four fields are dropped; bad numbers become 0 and
                        // extra fields are ignored.
                        if (parts.size < 4) null else FilmStockItem(
                                storeName = Uri.decode(parts[0]),
                                filmType = Uri.decode(parts[1]),
                                sheetsAdded = parts[2].toIntOrNull() ?: 0,
                                usedCells = parts[3].toIntOrNull() ?: 0
                        )
                } catch (error: Exception) {
                        null
                }
        }
}

fun getFilmStockItem(stock: List<FilmStockItem>, storeName: String, filmType: String): FilmStockItem {
        // A store/type with no entry reads as zero stock; the default is not added to the list.
        return stock.firstOrNull { it.storeName == storeName && it.filmType == filmType }
                ?: FilmStockItem(storeName, filmType, 0, 0)
}

// One A3 sheet holds 6 cells.
fun filmTotalCells(item: FilmStockItem): Int {
        return item.sheetsAdded * A3_CELLS_PER_SHEET
}

fun filmAvailableCells(item: FilmStockItem): Int {
        // usedCells can exceed the total, so the result is clamped to 0.
        return (filmTotalCells(item) - item.usedCells).coerceAtLeast(0)
}

fun filmAvailableSheetsText(item: FilmStockItem): String {
        val cells = filmAvailableCells(item)
        val fullSheets = cells / A3_CELLS_PER_SHEET
        // If A3_CELLS_PER_SHEET is 6, 14 cells show as 2 sheets + 2 cells.
        val extraCells = cells % A3_CELLS_PER_SHEET
        return "$fullSheets лист. + $extraCells яч."
}

fun addFilmSheets(
        stock: List<FilmStockItem>,
        storeName: String,
        filmType: String,
        sheetsToAdd: Int
): List<FilmStockItem> {
        // Negative amounts add nothing.
        val safeSheets = sheetsToAdd.coerceAtLeast(0)
        val current = getFilmStockItem(stock, storeName, filmType)
        val updated = current.copy(sheetsAdded = current.sheetsAdded + safeSheets)
        // All entries for the pair are removed and the updated one appended at the end, so the
        // pair then has one entry and list order changes.
        return stock.filterNot { it.storeName == storeName && it.filmType == filmType } + updated
}

fun consumeFilmCells(
        stock: List<FilmStockItem>,
        storeName: String,
        filmType: String,
        cellsToUse: Int
): List<FilmStockItem> {
        // Zero or negative requests still use one cell; no availability check is made here,
        // canConsumeFilmCells applies the same clamp for that.
        val safeCells = cellsToUse.coerceAtLeast(1)
        val current = getFilmStockItem(stock, storeName, filmType)
        val updated = current.copy(usedCells = current.usedCells + safeCells)
        return stock.filterNot { it.storeName == storeName && it.filmType == filmType } + updated
}

fun canConsumeFilmCells(stock: List<FilmStockItem>, storeName: String, filmType: String, cellsToUse: Int): Boolean {
        return filmAvailableCells(getFilmStockItem(stock, storeName, filmType)) >= cellsToUse.coerceAtLeast(1)
}

fun getFilmStockText(stock: List<FilmStockItem>, storeName: String): String {
        return buildString {
                append("Склад плёнки A3: $storeName\n")
                append("1 лист A3 = 6 телефонных резов\n\n")
                // Only film types in filmTypes are listed, and absent ones show as zeros.
                filmTypes.forEach { filmType ->
                        val item = getFilmStockItem(stock, storeName, filmType)
                        append("$filmType\n")
                        append("Приход листов: ${item.sheetsAdded}\n")
                        append("Всего ячеек: ${filmTotalCells(item)}\n")
                        append("Использовано ячеек: ${item.usedCells}\n")
                        append("Остаток: ${filmAvailableCells(item)} яч. (${filmAvailableSheetsText(item)})\n")
                        append("----------------------\n")
                }
        }
}

fun saveWarranties(context: Context, warranties: List<WarrantyItem>) {
        // Field order matters for loadWarranties: phone, model, pattern, createdAt, used, usedAt
        // (null saved as 0), film type, store.
        val safeText = warranties.joinToString("\n") { item ->
                listOf(
                        Uri.encode(item.phone),
                        Uri.encode(item.model),
                        Uri.encode(item.patternName),
                        item.createdAt.toString(),
                        item.used.toString(),
                        (item.usedAt ?: 0L).toString(),
                        Uri.encode(item.filmType),
                        Uri.encode(item.originalStoreName)
                ).joinToString("|")
        }

        context.getSharedPreferences("solraria_warranty_prefs", Context.MODE_PRIVATE).edit().putString("warranty_list", safeText).apply()
}

fun loadWarranties(context: Context): List<WarrantyItem> {
        val savedText = context.getSharedPreferences("solraria_warranty_prefs", Context.MODE_PRIVATE).getString("warranty_list", "").orEmpty()
        if (savedText.isBlank()) return emptyList()
        return savedText.lines().mapNotNull { line ->
                try {
                        val parts = line.split('|')
                        // At least six fields are required; film type and store are optional,
                        // defaulting to "Пленка" and empty. A bad createdAt throws and the line is
                        // dropped, usedAt 0 reads back as null, and only "true" (any case) sets
                        // used.
                        if (parts.size < 6) null else WarrantyItem(
                                phone = Uri.decode(parts[0]),
                                model = Uri.decode(parts[1]),
                                patternName = Uri.decode(parts[2]),
                                filmType = Uri.decode(parts.getOrNull(6) ?: "Пленка"),
                                createdAt = parts[3].toLong(),
                                used = parts[4].toBoolean(),
                                usedAt = parts[5].toLongOrNull()?.takeIf { it > 0L },
                                originalStoreName = Uri.decode(parts.getOrNull(7).orEmpty())
                        )
                } catch (error: Exception) {
                        null
                }
        }
}
