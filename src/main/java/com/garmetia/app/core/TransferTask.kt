/*
 * Immutable snapshot of one upload task in a batch, holding its source identity, remote path,
 * lifecycle status, worker lease and attempt count.
 */
package com.garmetia.app.core

data class TransferTask(
    val id: String,
    val batchId: String,
    val uri: String,
    val name: String,
    val kind: String,
    val sourceSize: Long,
    val sourceHash: String?,
    val sourceModified: Long,
    val remotePath: String,
    val status: UploadStatus,
    val partSize: Long,
    val workerId: String?,
    val leaseUntil: Long,
    val attempt: Int,
    val error: String?
)
