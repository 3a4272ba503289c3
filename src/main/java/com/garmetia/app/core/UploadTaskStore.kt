/*
 * Storage contract for upload tasks: a worker claims a task of a batch under a time lease, which
 * may yield null, then records progress through update.
 */
package com.garmetia.app.core

interface UploadTaskStore {
    fun claimNext(
        batchId: String,
        workerId: String,
        now: Long = System.currentTimeMillis(),
        leaseMs: Long = 120_000
    ): TransferTask?

    fun tasks(batchId: String): List<TransferTask>

    fun update(
        taskId: String,
        status: UploadStatus,
        partSize: Long = 0,
        error: String? = null,
        leaseUntil: Long = 0
    )

    /**
     * 暂停需要保留断点大小和重试状态。
     */
    fun pauseTask(taskId: String, partSize: Long) {
        // A pause is stored as RETRY with the kept part size, while error and leaseUntil fall back
        // to null and 0.
        update(taskId, UploadStatus.RETRY, partSize)
    }
}
