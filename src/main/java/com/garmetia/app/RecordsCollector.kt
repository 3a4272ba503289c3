/*
 * On each emission, the emitted number itself is ignored. It re-reads the stored records,
 * recomputes storage totals, the deletion flag and batch state, then removes already processed
 * media from the selection and available lists.
 */
package com.garmetia.app

import com.garmetia.app.core.withHistoricalTransferTotals
import kotlinx.coroutines.flow.FlowCollector

internal class RecordsCollector(
    val model: OffloadModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (model.repository.loadFailure != null) return
        val storedRecords = model.repository.records.value
        model.records = storedRecords
        model.storageOverview = withHistoricalTransferTotals(
            model.storageOverview,
            storedRecords,
        )
        model.awaitingDeletion = storedRecords.any { it.phase == "deleting" }
        model.refreshBatchState()
        val processedUris = storedRecords
            .filter {
                // A record for URI A on the selected target, not deleted and in phase "verified",
                // drops A from both lists. The same record on another target keeps A.
                it.targetIdentity == model.selectedTargetIdentity &&
                    !it.deleted &&
                    it.phase in listOf("verified", "deleting")
            }
            .map { it.uri }
            .toSet()
        model.selected = model.selected.filterNot { it.uri in processedUris }
        model.available = model.available.filterNot { it.uri in processedUris }
        // Stats come from the pruned list, so processed items are not counted.
        model.updateMediaStats(model.available)
    }
}
