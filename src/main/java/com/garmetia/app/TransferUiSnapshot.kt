/*
 * Flat snapshot of transfer, deletion and selection state that transferUiDestination reads to pick
 * one screen; paused and deletionDecisionPending default to false.
 */
package com.garmetia.app

data class TransferUiSnapshot(
    val configured: Boolean,
    val verified: Boolean,
    val busy: Boolean,
    val awaitingDeletion: Boolean,
    val deletionChecking: Boolean,
    val unfinishedTaskCount: Int,
    val hasCurrentResult: Boolean,
    val hasFailures: Boolean,
    val pendingDeletionCount: Int,
    val deletedCount: Int,
    val selectedCount: Int,
    val paused: Boolean = false,
    val deletionDecisionPending: Boolean = false
)
