/*
 * Runs one batch of upload tasks through a fixed number of concurrent upload workers, then passes
 * each finished upload to a verification stage over a bounded channel. Each worker claims tasks
 * from the store under a time lease, calls the supplied processor, and writes progress and status
 * back to the store. After that the worker queues the task for verification, and the verifier
 * marks it verifying, verified, paused or failed. run waits for all workers, then closes the queue
 * and waits for the verifier, and finally builds its result from the verified count and the failed
 * tasks read back from the store.
 */
package com.garmetia.app.core

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * leaseMs is passed to each claim, and every progress write moves the task's lease that far past
 * the current time.
 */
class UploadWorkerPool(
    private val store: UploadTaskStore,
    private val config: UploadPoolConfig = UploadPoolConfig(),
    private val leaseMs: Long = 120_000L
) {
    suspend fun run(
        batchId: String,
        processor: suspend (TransferTask, workerId: String, reportTransferred: (Long) -> Unit) -> Unit,
        onProgress: (TransferTask, Long) -> Unit = { _, _ -> },
        shouldStop: () -> Boolean = { false },
        verify: suspend (TransferTask, workerId: String) -> Unit = { _, _ -> },
        onStateChanged: () -> Unit = {}
    ): PoolResult = coroutineScope {
        // With capacity 4, a worker's send suspends once four uploaded tasks are waiting, so
        // uploads cannot run far ahead of verification.
        val verificationQueue = Channel<TransferTask>(4)
        val verificationErrors = Collections.synchronizedList(mutableListOf<String>())
        val verified = AtomicInteger(0)
        val verifier = launch {
            VerificationWorkerPool().consume(verificationQueue) { task, workerId ->
                try {
                    // A stop request pauses the task at its full source size instead of verifying
                    // it.
                    if (shouldStop()) throw TransferPausedException()
                    store.update(task.id, UploadStatus.VERIFYING, task.sourceSize)
                    verify(task, workerId)
                    store.update(task.id, UploadStatus.VERIFIED, task.sourceSize)
                    onStateChanged()
                    verified.incrementAndGet()
                } catch (e: TransferPausedException) {
                    store.pauseTask(task.id, task.sourceSize)
                    onStateChanged()
                } catch (e: CancellationException) {
                    // The task goes back to RETRY, and the exception is rethrown so cancellation
                    // still reaches the scope.
                    store.update(task.id, UploadStatus.RETRY, task.sourceSize)
                    throw e
                } catch (e: Exception) {
                    val status = if (e is SourceChangedException) UploadStatus.SOURCE_CHANGED else UploadStatus.FAILED
                    store.update(task.id, status, task.sourceSize, e.message)
                    verificationErrors += "${task.name}：${e.message}"
                    onStateChanged()
                }
            }
        }
        val workers = List(config.workers) { index ->
            async(Dispatchers.IO) {
                worker(batchId, "upload-${index + 1}-${UUID.randomUUID()}", processor, onProgress, shouldStop, verificationQueue)
            }
        }
        workers.awaitAll()
        // The queue is closed only after every worker has returned, because a send on a closed
        // channel throws.
        verificationQueue.close()
        // The verifier is joined before the store is read, so the failed list below also includes
        // failures found during verification.
        verifier.join()
        val failed = store.tasks(batchId).filter { it.status in listOf(UploadStatus.FAILED, UploadStatus.SOURCE_CHANGED) }
        PoolResult(verified.get(), failed.size, failed.map { "${it.name}：${it.error}" })
    }

    private suspend fun worker(
        batchId: String,
        workerId: String,
        processor: suspend (TransferTask, String, (Long) -> Unit) -> Unit,
        onProgress: (TransferTask, Long) -> Unit,
        shouldStop: () -> Boolean,
        verificationQueue: Channel<TransferTask>
    ): WorkerResult {
        var completed = 0
        var failed = 0
        val errors = mutableListOf<String>()
        while (coroutineContext.isActive && !shouldStop()) {
            val task = store.claimNext(batchId, workerId, leaseMs = leaseMs) ?: break
            // Starts at the task's partSize, so a pause or error before any progress report stores
            // the existing progress.
            var latestTransferred = task.partSize
            var lastPersistedAt = 0L
            try {
                store.update(task.id, UploadStatus.UPLOADING, latestTransferred, leaseUntil = System.currentTimeMillis() + leaseMs)
                processor(task, workerId) { transferred ->
                    latestTransferred = transferred
                    // This exception leaves the processor and reaches the pause handler below,
                    // which records the latest transferred amount.
                    if (shouldStop()) throw TransferPausedException()
                    val now = System.currentTimeMillis()
                    // Writes are throttled to one per second and each write renews the lease.
                    // Because lastPersistedAt starts at 0, the first report always writes; reports
                    // at t, t+400 and t+1000 write only the first and last.
                    if (now - lastPersistedAt >= 1000L) {
                        lastPersistedAt = now
                        store.update(task.id, UploadStatus.UPLOADING, latestTransferred, leaseUntil = now + leaseMs)
                    }
                    onProgress(task, transferred)
                }
                store.update(task.id, UploadStatus.UPLOADED, latestTransferred)
                verificationQueue.send(task)
                completed++
            } catch (_: TransferPausedException) {
                store.pauseTask(task.id, latestTransferred)
                // A pause ends this worker's loop, so it claims no further tasks.
                break
            } catch (e: CancellationException) {
                store.update(task.id, UploadStatus.RETRY, latestTransferred, "任务取消")
                throw e
            } catch (e: Exception) {
                val message = e.message ?: e.javaClass.simpleName
                val status = when {
                    e is SourceChangedException -> UploadStatus.SOURCE_CHANGED
                    // A task on attempt 2 goes back to RETRY, while one on attempt 3 or higher is
                    // marked FAILED.
                    task.attempt >= 3 -> UploadStatus.FAILED
                    else -> UploadStatus.RETRY
                }
                store.update(task.id, status, latestTransferred, message)
                failed++
                errors += "${task.name}：$message"
            }
            // Suspends between tasks, so cancellation is noticed and other coroutines get a turn.
            delay(1)
        }
        return WorkerResult(completed, failed, errors)
    }

    data class PoolResult(val completed: Int, val failed: Int, val errors: List<String>)

    private data class WorkerResult(val completed: Int, val failed: Int, val errors: List<String>)
}
