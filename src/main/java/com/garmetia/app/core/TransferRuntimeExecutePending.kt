/*
 * Sends a pending request to the deletion check when deleteCheck is set, and to normal execution
 * otherwise.
 */
package com.garmetia.app.core

internal suspend fun executePending(request: TransferRequest, runtime: TransferRuntime) {
    if (request.deleteCheck) {
        runtime.checkDeletion(request)
    } else {
        runtime.execute(request)
    }
}
