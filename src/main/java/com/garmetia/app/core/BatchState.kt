/*
 * Pairs the transfer and deletion phases with lifecycle and counts; stateVersion defaults to 1 and
 * deletionRequestId to null.
 */
package com.garmetia.app.core

data class BatchState(
    val transfer: BatchTransferPhase,
    val deletion: DeletionPhase,
    val lifecycle: BatchLifecycle,
    val verifiedCount: Int,
    val failedCount: Int,
    val pendingDeleteCount: Int,
    val stateVersion: Long = 1L,
    val deletionRequestId: String? = null
)
