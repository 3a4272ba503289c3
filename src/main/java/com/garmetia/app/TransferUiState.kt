/*
 * Turns UI state snapshots into decisions: which destination to show, and whether server settings
 * are locked, which holds only while a connection test runs.
 */
package com.garmetia.app

fun serverConfigLocked(state: ServerConfigLockSnapshot): Boolean = state.testingConnection

/**
 * The first match wins, so busy outranks being unconfigured; e.g. selectedCount 3 with
 * hasCurrentResult true skips SELECTION and reaches RESULT.
 */
fun transferUiDestination(state: TransferUiSnapshot): TransferUiDestination = when {
    state.deletionChecking -> TransferUiDestination.DELETION_CHECKING
    state.busy -> TransferUiDestination.RUNNING
    state.awaitingDeletion -> TransferUiDestination.DELETION_REVIEW
    !state.configured -> TransferUiDestination.UNCONFIGURED
    !state.verified -> TransferUiDestination.NEEDS_VERIFICATION
    state.paused -> TransferUiDestination.PAUSED
    state.deletionDecisionPending -> TransferUiDestination.COMPLETION_DECISION
    state.unfinishedTaskCount > 0 -> TransferUiDestination.RESUME
    state.selectedCount > 0 && !state.hasCurrentResult -> TransferUiDestination.SELECTION
    state.pendingDeletionCount > 0 && !state.deletionDecisionPending -> TransferUiDestination.DEFERRED
    state.hasCurrentResult || state.pendingDeletionCount > 0 -> TransferUiDestination.RESULT
    state.selectedCount == 0 -> TransferUiDestination.READY
    else -> TransferUiDestination.SELECTION
}
