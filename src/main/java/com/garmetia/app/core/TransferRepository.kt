package com.garmetia.app.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private val emptyTransferRecordSnapshot = emptyList<VerifiedMedia>()

class TransferRepository(val store: TransferStore) {
    // A failing first load must not throw from the constructor. Records start empty and the error
    // is kept in loadFailure until a later load succeeds.
    private val initialSnapshot = try {
        val records = store.loadRecords()
        records to null
    } catch (error: Exception) {
        emptyTransferRecordSnapshot to error
    }
    var loadFailure: Throwable? = initialSnapshot.second
        private set
    private val mutableRecords = MutableStateFlow(initialSnapshot.first)
    // StateFlow skips a value equal to the current one, so this counter is what tells observers a
    // reload happened.
    private val mutableChanges = MutableStateFlow(0L)

    val records: StateFlow<List<VerifiedMedia>> = mutableRecords.asStateFlow()
    val changes: StateFlow<Long> = mutableChanges.asStateFlow()

    @Synchronized
    fun refresh() {
        val snapshot = store.loadRecords()
        loadFailure = null
        mutableRecords.value = snapshot

        // Bump the revision even when the loaded records are unchanged.
        mutableChanges.value = mutableChanges.value + 1
    }

    @Synchronized fun save(record: VerifiedMedia) { store.saveRecord(record); refresh() }
    @Synchronized fun saveAll(records: List<VerifiedMedia>) {
        store.saveRecords(records)
        // Reconcile before refresh so the published snapshot includes its effect.
        store.reconcileBatchCompletion()
        refresh()
    }
    @Synchronized fun prepareDeletion(
        batchId: String,
        requestId: String,
        records: List<VerifiedMedia>,
    ) { store.prepareDeletion(batchId, requestId, records); refresh() }
    @Synchronized fun saveDeletionResults(
        records: List<VerifiedMedia>,
        requestId: String?,
        accepted: Boolean,
    ) { store.saveDeletionResults(records, requestId, accepted); refresh() }
}
