/*
 * Pairs a TransferBatch with its verified, failed and pending counts.
 */
package com.garmetia.app.core

data class BatchSummary(
    val batch: TransferBatch,
    val verified: Int,
    val failed: Int,
    val pending: Int,
)
