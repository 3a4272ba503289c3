/*
 * Validates batch sizes and clamps resume offsets, so an offset outside 0..sourceSize becomes 0
 * and the transfer restarts from the beginning.
 */
package com.garmetia.app.core

const val MAX_BATCH_ITEMS = 500

/**
 * Throws IllegalArgumentException unless limit is in 1..500 and size is in 1..limit.
 */
fun validateBatchSize(size: Int, limit: Int = MAX_BATCH_ITEMS) {
    require(limit in 1..MAX_BATCH_ITEMS) { "单批次上限无效：$limit" }
    require(size in 1..limit) { "单批次最多 $limit 个文件" }
}

fun validResumeOffset(offset: Long?, sourceSize: Long): Long =
    offset?.takeIf { it in 0..sourceSize } ?: 0L

fun sourceVersionMatches(task: TransferTask, currentSize: Long, currentHash: String): Boolean =
    task.sourceSize == currentSize && task.sourceHash == currentHash

/**
 * With size 100, offset 40 gives 60, while offset 150 is invalid and gives 100.
 */
fun remainingBytes(sourceSize: Long, resumeOffset: Long): Long =
    (sourceSize - validResumeOffset(resumeOffset, sourceSize)).coerceAtLeast(0)
