/*
 * Names every event a batch can pass through, from transfer and backup checking to the deletion
 * choice, system deletion and reconciliation. The interface is sealed, so a Kotlin `when` over it
 * can be exhaustive.
 */
package com.garmetia.app.core

sealed interface BatchEvent {
    data object TransferStarted : BatchEvent
    data object TransferPaused : BatchEvent
    data object TransferResumed : BatchEvent
    data object TransferCompleted : BatchEvent
    data class TransferFailed(val reason: String) : BatchEvent
    /**
     * Carries the request id that the backup check passed for.
     */
    data class BackupCheckPassed(val requestId: String) : BatchEvent
    /**
     * Carries the error messages that blocked the check.
     */
    data class BackupCheckBlocked(val errors: List<String>) : BatchEvent
    data object DeletionNowSelected : BatchEvent
    data object DeletionDeferred : BatchEvent
    data object SystemDeletionLaunched : BatchEvent
    data object SystemDeletionCancelled : BatchEvent
    data object SystemDeletionAccepted : BatchEvent
    data object ReconciliationStarted : BatchEvent
    /**
     * Reports how many items reconciliation found deleted and how many remain.
     */
    data class DeletionReconciled(val deletedCount: Int, val remainingCount: Int) : BatchEvent
    data object BackupCheckStarted : BatchEvent
    data object NextBatchRequested : BatchEvent
}
