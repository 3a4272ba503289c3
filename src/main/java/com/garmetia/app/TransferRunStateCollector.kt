/*
 * Applies each transfer run state to the model. Busy, deletion-check and pause flags always apply.
 * Progress, counts, status and deletion request apply only for the selected target. When a run
 * ends, batch state and storage overview refresh.
 */
package com.garmetia.app

import androidx.lifecycle.viewModelScope
import com.garmetia.app.core.TransferRunState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TransferRunStateCollector(
    val model: OffloadModel,
) : FlowCollector<TransferRunState> {
    override suspend fun emit(value: TransferRunState) {
        // This must be read before the next line overwrites it, because it is what detects the end
        // of a run.
        val wasRunning = model.runtimeBusy
        model.runtimeBusy = value.running
        model.runtimeDeletionChecking = value.deletionChecking
        model.pauseRequested = value.pauseRequested
        // A running state, and the end of a run this model saw, always apply (a target cannot be
        // switched while busy); any other finished one applies only if its batch belongs to the
        // selected target, so results from another target never overwrite this one.
        val belongsToCurrentTarget = value.running || wasRunning || (
            value.batchId != null && model.batchSummaries.any {
                it.batch.id == value.batchId &&
                    it.batch.targetIdentity == model.selectedTargetIdentity
            }
        )
        // A null batchId leaves currentBatchId unchanged.
        if (belongsToCurrentTarget) value.batchId?.let {
            model.currentBatchId = it
            model.readingNextBatch = false
        }
        // An empty message keeps the previous status.
        if (belongsToCurrentTarget && value.message.isNotEmpty()) {
            model.status = value.message
        }
        if (belongsToCurrentTarget) {
            model.totalItems = value.totalItems
            model.completedItems = value.completedItems
            model.failedItems = value.failedItems
            // With progress 0.4, checking gives 0.4 here. Otherwise this is 0f, while progress
            // still gets 0.4.
            model.deleteCheckProgress =
                if (value.deletionChecking) value.progress else 0f
            model.deletionReadyId = value.deletionReadyId
            model.deletionUris = value.deletionUris
            // An id with an empty URI list is not pending.
            model.deletionRequestPending =
                value.deletionReadyId != null && value.deletionUris.isNotEmpty()
            model.totalBytes = value.totalBytes
            model.transferredBytes = value.sentBytes
            model.transferSpeed = value.speed
            model.remainingSeconds = value.eta
            model.progress = value.progress
            model.failures = value.errors
        }
        // A trust request applies whatever target the state belongs to.
        value.trustRequest?.let { model.trustRequest = it }
        if (
            !value.running &&
            model.repository.loadFailure == null
        ) {
            model.refreshBatchState()
            // The refresh runs only on the running-to-stopped change. It is launched rather than
            // awaited, so repeated idle states do not trigger it.
            if (wasRunning) {
                model.viewModelScope.launch(Dispatchers.IO) {
                    model.refreshStorageOverview()
                }
            }
        }
    }
}
