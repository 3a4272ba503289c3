package com.garmetia.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one OffloadModel; each invoke runs prepareDeletion on that receiver.
 */
private class PrepareDeletionAction(
    receiver: OffloadModel,
) : Function0<Unit>, FunctionReferenceImpl(
    0,
    receiver,
    OffloadModel::class.java,
    "prepareDeletion",
    "prepareDeletion()V",
    0
) {
    override fun invoke() {
        (receiver as OffloadModel).prepareDeletion()
    }
}
