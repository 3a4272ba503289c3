package com.garmetia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one OffloadModel; each invoke runs nextBatch on that receiver.
 */
private class NextBatchAction(
    receiver: OffloadModel,
) : Function0<Unit>, FunctionReferenceImpl(
    0,
    receiver,
    OffloadModel::class.java,
    "nextBatch",
    "nextBatch()V",
    0
) {
    override fun invoke() {
        (receiver as OffloadModel).nextBatch()
    }
}
