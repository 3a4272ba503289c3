/*
 * Holds one immutable snapshot of a transfer run's counts, bytes, progress, errors, host-trust
 * prompt and deletion state; copy() changes only the named fields.
 */
package com.garmetia.app.core

import android.net.Uri

/**
 * The defaults describe an idle run: not running, all counts zero, no ETA, phase IDLE.
 */
data class TransferRunState(
    val running: Boolean = false,
    val message: String = "",
    val totalItems: Int = 0,
    val completedItems: Int = 0,
    val failedItems: Int = 0,
    val activeItems: Int = 0,
    val totalBytes: Long = 0,
    val sentBytes: Long = 0,
    val speed: Long = 0,
    val eta: Long? = null,
    val progress: Float = 0f,
    val errors: List<String> = emptyList(),
    val trustRequest: HostTrustRequest? = null,
    val deletionChecking: Boolean = false,
    val deletionReadyId: String? = null,
    val deletionUris: List<Uri> = emptyList(),
    val deletionBatchId: String? = null,
    val batchId: String? = null,
    val phase: TransferPhase = TransferPhase.IDLE,
    val pauseRequested: Boolean = false,
)
