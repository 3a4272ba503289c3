/*
 * Loads a batch snapshot on the IO dispatcher and applies it to the model only if no newer refresh
 * has started and the target, requested batch and next-batch flag are unchanged meanwhile.
 * Failures other than cancellation become a localized target-switch message, and only the refresh
 * whose version is still current clears the loading flags.
 */
package com.garmetia.app

import android.app.Application
import com.garmetia.app.core.VerifiedMedia
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OffloadModel.refreshBatchState(
    version: Long,
    target: String,
    wantedBatchId: String?,
    wantsNextBatch: Boolean,
    reconcile: Boolean,
    runtimeProgressVersion: Long,
    recordSnapshot: List<VerifiedMedia>
) {
    try {
        val snapshot = withContext(Dispatchers.IO) {
            buildBatchViewSnapshot(reconcile, wantsNextBatch, wantedBatchId, recordSnapshot, target)
        }
        if (version != batchRefreshVersion ||
            target != selectedTargetIdentity ||
            wantedBatchId != currentBatchId ||
            wantsNextBatch != readingNextBatch
        ) return
        // Records which runtime progress version this reconcile covered.
        if (reconcile) reconciledRevision = runtimeProgressVersion
        batchSummaries = snapshot.summaries
        currentBatchId = snapshot.id
        batchProgressSnapshot = snapshot.progress
        unfinishedTaskCount = snapshot.progress?.let { it.unfinished + it.failed } ?: 0
        // Runtime errors are merged only when the runtime is working on the same batch, and
        // duplicates are dropped.
        val runtimeError = runtime.state.value
            .takeIf { state -> state.batchId == snapshot.id }?.errors.orEmpty()
        failures = (snapshot.errors + runtimeError).distinct()
        batchRecordSnapshot = snapshot.records
        targetSwitchError = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        targetSwitchError = getApplication<Application>()
            .getString(R.string.target_switch_failed, error.message.orEmpty())
    } finally {
        if (version == batchRefreshVersion) {
            switchingTarget = false
            batchStateLoading = false
        }
    }
}
