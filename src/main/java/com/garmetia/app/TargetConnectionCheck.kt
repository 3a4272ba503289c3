/*
 * Probes a backup target on the IO dispatcher and maps the outcome to a Reachability value, which
 * is stored with a timestamp only while that target is still the checked one.
 */
package com.garmetia.app

import com.garmetia.app.OffloadModel.Reachability
import com.garmetia.app.core.BackupTargetSpec
import com.garmetia.app.core.HostTrustRequired
import com.garmetia.app.core.PcReceiverTransferClient
import com.garmetia.app.core.SshCredentials

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun OffloadModel.checkTargetConnection(spec: BackupTargetSpec) {
    val next = try {
        // Only SSH targets load stored credentials; every other kind gets SshCredentials built
        // from an empty string.
        val credentials = if (spec is BackupTargetSpec.Ssh) credentials() else SshCredentials("")
        withContext(Dispatchers.IO) { TargetConnectionCheckTask(spec, this@checkTargetConnection, credentials).run() }
        Reachability.AVAILABLE
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        when {
            // An HTTP 401 or 403 from the PC receiver means AUTH_FAILED; any other status falls
            // through to UNAVAILABLE.
            error is PcReceiverTransferClient.HttpFailure && error.status in listOf(401, 403) -> Reachability.AUTH_FAILED
            // The cause chain is walked, so an IdentityFailure wrapped inside another exception
            // still yields IDENTITY_FAILED.
            error is HostTrustRequired || generateSequence<Throwable>(error) { it.cause }
                .any { it is PcReceiverTransferClient.IdentityFailure } -> Reachability.IDENTITY_FAILED
            else -> Reachability.UNAVAILABLE
        }
    }
    // If the coroutine was cancelled after the probe, this throws and leaves the stored state
    // untouched.
    coroutineContext.ensureActive()
    // The target may change while the probe runs; store the result only if it still matches
    // the target that was checked.
    if (checkedTarget == spec) {
        reachabilityState = next
        checkedAt = System.currentTimeMillis()
    }
}
