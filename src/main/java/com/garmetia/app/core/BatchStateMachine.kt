/*
 * Checks each batch event against the current BatchState and throws IllegalStateException when the
 * event is not allowed from the current transfer, deletion or lifecycle phase. Allowed events pass
 * through next, which copies the state with new phases, raises stateVersion by one and wraps it
 * with an optional message in a BatchTransition. Transfer runs from CREATED through RUNNING and
 * PAUSED to a finished phase. Deletion then goes from a decision through backup checking and
 * system confirmation to reconciliation.
 */
package com.garmetia.app.core

object BatchStateMachine {
    fun transition(current: BatchState, event: BatchEvent): BatchTransition = when (event) {
        BatchEvent.TransferStarted -> {
            // A restart is accepted from CREATED and also from FAILED or SUCCEEDED_WITH_FAILURES,
            // so a batch with failures can be run again. SUCCEEDED, RUNNING and PAUSED are
            // rejected.
            if (current.transfer != BatchTransferPhase.CREATED &&
                current.transfer != BatchTransferPhase.FAILED &&
                current.transfer != BatchTransferPhase.SUCCEEDED_WITH_FAILURES
            ) {
                throw IllegalStateException("当前批次不能开始搬运")
            }
            // 删除复核、系统确认或结果核对进行中时不能重新开始搬运
            if (current.deletion in setOf(
                    DeletionPhase.CHECKING_BACKUP,
                    DeletionPhase.AWAITING_SYSTEM_CONFIRMATION,
                    DeletionPhase.RECONCILING,
                )
            ) {
                throw IllegalStateException("请先完成删除结果核对")
            }
            // Starting resets the deletion phase to NONE and clears the request id, so a rerun
            // begins with no pending deletion decision.
            next(
                current,
                phase = BatchTransferPhase.RUNNING,
                deletion = DeletionPhase.NONE,
                lifecycle = BatchLifecycle.ACTIVE,
                requestId = null,
            )
        }
        BatchEvent.TransferPaused -> requireTransfer(current, BatchTransferPhase.RUNNING) {
            next(current, phase = BatchTransferPhase.PAUSED, lifecycle = BatchLifecycle.ACTIVE)
        }
        BatchEvent.TransferResumed -> requireTransfer(current, BatchTransferPhase.PAUSED) {
            // The same three in-progress deletion phases that block a restart also block resuming.
            if (current.deletion in setOf(
                    DeletionPhase.CHECKING_BACKUP,
                    DeletionPhase.AWAITING_SYSTEM_CONFIRMATION,
                    DeletionPhase.RECONCILING,
                )
            ) {
                throw IllegalStateException("请先完成删除结果核对")
            }
            next(current, phase = BatchTransferPhase.RUNNING, lifecycle = BatchLifecycle.ACTIVE)
        }
        BatchEvent.TransferCompleted -> {
            if (current.transfer != BatchTransferPhase.RUNNING && current.transfer != BatchTransferPhase.PAUSED) {
                throw IllegalStateException("当前批次不能标记完成")
            }
            // Example: verified 0 and failed 3 gives FAILED. Verified 5 and failed 2 gives
            // SUCCEEDED_WITH_FAILURES. Failed 0 gives SUCCEEDED, even when verified is also 0.
            val nextTransfer = when {
                current.verifiedCount == 0 && current.failedCount > 0 -> BatchTransferPhase.FAILED
                current.failedCount > 0 -> BatchTransferPhase.SUCCEEDED_WITH_FAILURES
                else -> BatchTransferPhase.SUCCEEDED
            }
            // A deletion decision is asked for only when at least one item was verified. With
            // none, the batch closes at once.
            val nextDeletion = if (current.verifiedCount > 0) DeletionPhase.DECISION_REQUIRED else DeletionPhase.NONE
            next(
                current,
                phase = nextTransfer,
                deletion = nextDeletion,
                lifecycle = if (nextDeletion == DeletionPhase.NONE) BatchLifecycle.CLOSED else BatchLifecycle.ACTIVE,
            )
        }
        is BatchEvent.TransferFailed -> next(
            current,
            phase = BatchTransferPhase.FAILED,
            deletion = DeletionPhase.NONE,
            lifecycle = BatchLifecycle.CLOSED,
            message = event.reason,
        )
        BatchEvent.DeletionNowSelected -> {
            // Deletion review can start from a fresh decision, or be retried after deferring,
            // after a cancelled system confirmation, or after a blocked backup check.
            if (current.deletion !in setOf(
                    DeletionPhase.DECISION_REQUIRED,
                    DeletionPhase.DEFERRED,
                    DeletionPhase.CANCELLED,
                    DeletionPhase.BLOCKED,
                )
            ) {
                throw IllegalStateException("当前批次不能开始删除复核")
            }
            next(
                current,
                deletion = DeletionPhase.CHECKING_BACKUP,
                lifecycle = BatchLifecycle.ACTIVE,
            )
        }
        // Deferring is accepted only straight from DECISION_REQUIRED and closes the batch.
        // DeletionNowSelected can later reopen it.
        BatchEvent.DeletionDeferred -> requireDecision(current) {
            next(
                current,
                deletion = DeletionPhase.DEFERRED,
                lifecycle = BatchLifecycle.CLOSED,
            )
        }
        BatchEvent.BackupCheckStarted -> {
            if (current.deletion != DeletionPhase.CHECKING_BACKUP) {
                throw IllegalStateException("当前不在删除复核阶段")
            }
            // Phases stay unchanged, but next still raises stateVersion and returns a null
            // message.
            next(current)
        }
        is BatchEvent.BackupCheckPassed -> {
            if (current.deletion != DeletionPhase.CHECKING_BACKUP) {
                throw IllegalStateException("删除复核尚未开始")
            }
            // The request id from the passed check is kept by later next calls until
            // reconciliation or a new transfer sets it back to null.
            next(
                current,
                deletion = DeletionPhase.AWAITING_SYSTEM_CONFIRMATION,
                requestId = event.requestId,
            )
        }
        is BatchEvent.BackupCheckBlocked -> {
            if (current.deletion != DeletionPhase.CHECKING_BACKUP) {
                throw IllegalStateException("删除复核尚未开始")
            }
            // All block errors are joined with a full-width semicolon into one message.
            next(
                current,
                deletion = DeletionPhase.BLOCKED,
                lifecycle = BatchLifecycle.CLOSED,
                message = event.errors.joinToString("；"),
            )
        }
        BatchEvent.SystemDeletionLaunched -> {
            if (current.deletion != DeletionPhase.AWAITING_SYSTEM_CONFIRMATION) {
                throw IllegalStateException("当前没有等待系统删除确认")
            }
            // This only records the launch. Like BackupCheckStarted, it leaves the phases as they
            // are and only raises stateVersion.
            next(current)
        }
        BatchEvent.SystemDeletionAccepted -> {
            if (current.deletion != DeletionPhase.AWAITING_SYSTEM_CONFIRMATION) {
                throw IllegalStateException("当前没有等待系统删除确认")
            }
            next(
                current,
                deletion = DeletionPhase.RECONCILING,
                lifecycle = BatchLifecycle.ACTIVE,
            )
        }
        BatchEvent.SystemDeletionCancelled -> {
            if (current.deletion != DeletionPhase.AWAITING_SYSTEM_CONFIRMATION) {
                throw IllegalStateException("当前没有等待系统删除确认")
            }
            next(
                current,
                deletion = DeletionPhase.CANCELLED,
                lifecycle = BatchLifecycle.CLOSED,
            )
        }
        BatchEvent.ReconciliationStarted -> {
            // Reconciliation can start while confirmation is still awaited, or start again while
            // already reconciling, so repeating it is accepted.
            if (current.deletion != DeletionPhase.AWAITING_SYSTEM_CONFIRMATION && current.deletion != DeletionPhase.RECONCILING) {
                throw IllegalStateException("当前不能开始删除结果核对")
            }
            next(
                current,
                deletion = DeletionPhase.RECONCILING,
                lifecycle = BatchLifecycle.ACTIVE,
            )
        }
        is BatchEvent.DeletionReconciled -> {
            if (current.deletion != DeletionPhase.RECONCILING) {
                throw IllegalStateException("删除结果尚未进入核对阶段")
            }
            // Example: remainingCount 0 gives COMPLETED. remainingCount 2 gives DEFERRED, so the
            // leftover items wait for a later deletion review.
            next(
                current,
                deletion = if (event.remainingCount == 0) DeletionPhase.COMPLETED else DeletionPhase.DEFERRED,
                lifecycle = BatchLifecycle.CLOSED,
                requestId = null,
            )
        }
        BatchEvent.NextBatchRequested -> {
            // A new batch is allowed only when this one is CLOSED and deletion is not in progress.
            // DECISION_REQUIRED, CHECKING_BACKUP, AWAITING_SYSTEM_CONFIRMATION and RECONCILING all
            // block it.
            val safeTerminalDeletion = current.deletion == DeletionPhase.NONE ||
                current.deletion == DeletionPhase.DEFERRED ||
                current.deletion == DeletionPhase.COMPLETED ||
                current.deletion == DeletionPhase.CANCELLED ||
                current.deletion == DeletionPhase.BLOCKED
            if (current.lifecycle != BatchLifecycle.CLOSED || !safeTerminalDeletion) {
                throw IllegalStateException("请先完成当前批次的收尾选择")
            }
            next(current)
        }
    }

    /**
     * Each argument defaults to the current value except message, which defaults to null.
     * stateVersion is always raised by one.
     */
    private fun next(
        current: BatchState,
        phase: BatchTransferPhase = current.transfer,
        deletion: DeletionPhase = current.deletion,
        lifecycle: BatchLifecycle = current.lifecycle,
        message: String? = null,
        requestId: String? = current.deletionRequestId,
    ): BatchTransition = BatchTransition(
        current.copy(
            transfer = phase,
            deletion = deletion,
            lifecycle = lifecycle,
            stateVersion = current.stateVersion + 1L,
            deletionRequestId = requestId,
        ),
        message,
    )

    /**
     * The block is evaluated only after the transfer phase equals expected.
     */
    private fun requireTransfer(
        current: BatchState,
        expected: BatchTransferPhase,
        block: () -> BatchTransition,
    ): BatchTransition {
        if (current.transfer != expected) throw IllegalStateException("当前搬运阶段不允许此操作")
        return block()
    }

    private fun requireDecision(
        current: BatchState,
        block: () -> BatchTransition,
    ): BatchTransition {
        if (current.deletion != DeletionPhase.DECISION_REQUIRED) {
            throw IllegalStateException("请先完成当前批次的收尾选择")
        }
        return block()
    }
}
