/*
 * Builds a view of transfer batches for one target: it optionally reconciles batches that have
 * pending or failed tasks against verified records, picks a batch, then reads that batch's
 * progress, failed-task messages and candidate records from the transfer store. The result carries
 * summaries for every target, not just this one.
 */
package com.garmetia.app

import com.garmetia.app.core.UploadStatus
import com.garmetia.app.core.VerifiedMedia
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun OffloadModel.buildBatchViewSnapshot(
    reconcile: Boolean,
    nextBatch: Boolean,
    requestedBatchId: String?,
    recordSnapshot: List<VerifiedMedia>,
    target: String
): OffloadModel.BatchViewSnapshot {
    var allSummaries = transferStore.summaries()
    if (reconcile) {
        var reconciledAny = false
        allSummaries.filter { localBatch -> localBatch.pending + localBatch.failed > 0 }
            .forEach { summary ->
                currentCoroutineContext().ensureActive()
                val count = transferStore.reconcileTasksFromVerifiedRecords(
                    summary.batch.id,
                    summary.batch.targetIdentity
                )
                if (count > 0) reconciledAny = true
            }
        // Summaries are read again only when some batch reconciled at least one task.
        if (reconciledAny) allSummaries = transferStore.summaries()
    }
    currentCoroutineContext().ensureActive()
    val summaries = allSummaries.filter { it.batch.targetIdentity == target }
    // Keep the requested batch if it still exists, otherwise pick the first batch with
    // undeleted records, otherwise the first batch with unfinished or failed work.
    val selectedBatchId = if (nextBatch) {
        // Asking for the next batch leaves nothing selected, so progress is null, errors are empty
        // and records come from the caller's snapshot.
        null
    } else {
        requestedBatchId?.takeIf { id -> summaries.any { it.batch.id == id } }
            ?: summaries.firstOrNull { summary ->
                transferStore.batchRecords(summary.batch.id).any { !it.deleted }
            }?.batch?.id
            ?: summaries.firstOrNull { it.pending + it.failed > 0 }?.batch?.id
    }
    val progress = selectedBatchId?.let { id -> transferStore.progress(id) }
    val taskErrors = if (selectedBatchId == null) {
        emptyList()
    } else {
        // Each FAILED or SOURCE_CHANGED task becomes 'name：error'; a null error leaves only the
        // name and the separator.
        transferStore.tasks(selectedBatchId)
            .filter { it.status in listOf(UploadStatus.FAILED, UploadStatus.SOURCE_CHANGED) }
            .map { "${it.name}：${it.error.orEmpty()}" }
    }
    val records = selectedBatchId?.let { id -> transferStore.verifiedBatchCandidates(id) }
        ?: recordSnapshot.filter { it.targetIdentity == target }

    return OffloadModel.BatchViewSnapshot(allSummaries, selectedBatchId, progress, taskErrors, records)
}
