/*
 * Immutable snapshot of media, device storage and verified or deleted totals, with every count and
 * byte field defaulting to zero.
 */
package com.garmetia.app.core

data class StorageOverview(
    val accessibleMediaCount: Int = 0,
    val accessibleMediaBytes: Long = 0L,
    val deviceTotalBytes: Long = 0L,
    val deviceUsedBytes: Long = 0L,
    val deviceFreeBytes: Long = 0L,
    val verifiedCount: Int = 0,
    val verifiedBytes: Long = 0L,
    val deletedCount: Int = 0,
    val deletedBytes: Long = 0L
)
