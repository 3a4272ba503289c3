/*
 * Wraps OffloadModel as a no-argument function that requests the next batch.
 */
package com.garmetia.app

internal class NextBatchAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.nextBatch()
}
