/*
 * Helpers for building an upload folder name, quoting strings for a POSIX shell, and filling
 * StorageOverview with transfer totals and the data partition's size.
 */
package com.garmetia.app.core

import android.os.Environment
import android.os.StatFs

fun uploadDirectory(base: String, model: String, date: String): String {
    // Each run of characters other than letters, digits, dot, underscore and dash becomes one
    // underscore, so "Pixel 7 Pro" gives "Pixel_7_Pro"; if nothing is left after trimming,
    // "Android" is used.
    val safeModel = model.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80).trim('_', '.').ifBlank { "Android" }
    require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) { "日期格式必须为 YYYY-MM-DD" }
    return "${base.trimEnd('/')}/${safeModel}_$date"
}
fun shellQuote(value: String): String {
    require('\u0000' !in value)
    // Each embedded quote closes the string, adds a double-quoted quote and reopens it, so it's
    // becomes 'it'"'"'s'.
    return "'" + value.replace("'", "'\"'\"'") + "'"
}
fun withHistoricalTransferTotals(base: StorageOverview, records: List<VerifiedMedia>): StorageOverview =
    base.copy(
        verifiedCount = records.size,
        verifiedBytes = records.sumOf { it.size },
        deletedCount = records.count { it.deleted },
        deletedBytes = records.filter { it.deleted }.sumOf { it.size })
@Suppress("DEPRECATION")
fun deviceStorageOverview(): StorageOverview {
    val stat = StatFs(Environment.getDataDirectory().path)
    val total = stat.blockCountLong * stat.blockSizeLong
    // Free counts only the blocks available to the app, and used is clamped so it never goes
    // negative.
    val free = stat.availableBlocksLong * stat.blockSizeLong
    return StorageOverview(deviceTotalBytes = total, deviceUsedBytes = (total - free).coerceAtLeast(0), deviceFreeBytes = free)
}
