/*
 * Records and looks up the target spec bound to each batch.
 */
package com.garmetia.app.core

interface BackupTargetSnapshots {
    fun save(batchId: String, spec: BackupTargetSpec)
    fun resolve(batch: TransferBatch?, selected: BackupTargetSpec): BackupTargetSpec
}
