/*
 * Immutable record of one transfer batch: its target, item count, worker settings, separate
 * transfer and deletion phases, lifecycle and a state version that starts at one. The connection
 * details are optional: they default to null, and key use defaults to off.
 */
package com.garmetia.app.core

data class TransferBatch(
    val id: String,
    val targetIdentity: String,
    val createdAt: Long,
    val status: BatchStatus,
    val totalItems: Int,
    val mode: String,
    val workers: Int,
    val batchSize: Int,
    val transferPhase: BatchTransferPhase = BatchTransferPhase.CREATED,
    val deletionPhase: DeletionPhase = DeletionPhase.NONE,
    val lifecycle: BatchLifecycle = BatchLifecycle.ACTIVE,
    val stateVersion: Long = 1L,
    val deletionRequestId: String? = null,
    val connectionHost: String? = null,
    val connectionPort: Int? = null,
    val connectionUsername: String? = null,
    val connectionDirectory: String? = null,
    val connectionUsesKey: Boolean = false
)
