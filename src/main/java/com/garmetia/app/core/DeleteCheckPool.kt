/*
 * Runs an integrity check on every verified media item concurrently and collects per-item failures
 * into one result. A producer coroutine feeds items into a bounded channel while a worker pool
 * consumes them, passing each item with a target string to the check. The error list and progress
 * counter share one lock.
 */
package com.garmetia.app.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class DeleteCheckPool {
    suspend fun run(
        items: List<VerifiedMedia>,
        check: suspend (VerifiedMedia, String) -> Unit,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): DeleteCheckResult = coroutineScope {
        // Empty input fails with IllegalArgumentException before any coroutine starts.
        require(items.isNotEmpty())
        var checked = 0
        val errors = mutableListOf<String>()
        val lock = Any()
        // Capacity 4 lets the producer run at most four items ahead of the workers.
        val channel = Channel<VerifiedMedia>(capacity = 4)
        val producer = launch {
            try {
                items.forEach { channel.send(it) }
            } finally {
                // Closing in finally closes the channel even when sending is cancelled.
                channel.close()
            }
        }
        VerificationWorkerPool().consume(channel) { media, target ->
            try {
                check(media, target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                synchronized(lock) {
                    errors += "${media.name}：${e.message ?: "完整性检查失败"}"
                }
            }
            // Count and report progress under the same lock so updates stay ordered
            synchronized(lock) {
                checked++
                onProgress(checked, items.size)
            }
        }
        producer.join()
        DeleteCheckResult(checked = checked, errors = errors.toList())
    }
}
