/*
 * Runs an action and rethrows cancellation; a host-trust request is stored with its message as
 * status, any other error's message becomes the status, and the busy and deletion-check flags are
 * always cleared.
 */
package com.garmetia.app

import com.garmetia.app.core.HostTrustRequired
import java.util.concurrent.CancellationException

internal suspend fun OffloadModel.runTaskSuspending(action: suspend () -> Unit) {
    try {
        action()
    } catch (error: CancellationException) {
        throw error
    } catch (error: HostTrustRequired) {
        trustRequest = error.request
        status = error.message.orEmpty()
    } catch (error: Exception) {
        status = error.message ?: "操作失败"
    } finally {
        localDeletionChecking = false
        localBusy = false
    }
}
