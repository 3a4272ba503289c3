/*
 * Runs a fixed number of coroutines that read one shared channel, so each item is received by
 * exactly one worker.
 */
package com.garmetia.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Fixed number of verification workers consuming a shared queue. */
class VerificationWorkerPool(private val workers: Int = 2) {
    init { require(workers > 0) }

    /**
     * Suspends until every worker ends, which needs the channel to be closed and drained; a
     * failing process call cancels the other workers.
     */
    suspend fun <T> consume(queue: ReceiveChannel<T>, process: suspend (T, workerId: String) -> Unit) = coroutineScope {
        repeat(workers) { i ->
            launch(Dispatchers.IO) {
                // Worker ids run from "verify-0" to "verify-(workers-1)".
                for (item in queue) process(item, "verify-$i")
            }
        }
    }
}
