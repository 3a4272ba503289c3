/*
 * Copies each emitted connection state onto the model as status text, checking and failed flags,
 * and the profile that passed verification. When a verified state matches the model's current
 * profile and password login, the stored password is read off the main path and the typed one is
 * cleared.
 */
package com.garmetia.app

import com.garmetia.app.core.ConnectionPhase
import com.garmetia.app.core.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ConnectionStateCollector(
    val model: OffloadModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        model.connectionStatus = when (value.phase) {
            ConnectionPhase.VERIFIED -> "✓ ${value.message}\n" +
                "${value.profile?.username}@${value.profile?.host}:${value.profile?.port}\n" +
                "保存到：${value.resolvedDirectory}"

            else -> value.message
        }
        model.testingConnection = value.phase == ConnectionPhase.CHECKING
        model.connectionFailed = value.phase == ConnectionPhase.FAILED
        // Every non-verified state clears testedProfile, so a later check or failure drops an
        // earlier verification.
        model.testedProfile =
            value.profile.takeIf { value.phase == ConnectionPhase.VERIFIED }
        if (
            value.phase == ConnectionPhase.VERIFIED &&
            value.profile == model.profile() &&
            !model.usePrivateKey
        ) {
            // The secret read runs on the IO dispatcher, and emit suspends until it returns.
            val password = withContext(Dispatchers.IO) {
                model.secrets.read(model.credentialIdentity())
            }
            // A missing secret reads as empty, which leaves passwordRestored false.
            model.savedPassword = password.orEmpty()
            model.passwordRestored = model.savedPassword.isNotEmpty()
            model.password = ""
        }
        // Only a present trust request is written, so a state without one leaves the earlier
        // request in place.
        value.trust?.let { model.trustRequest = it }
        if (value.resolvedDirectory.isNotEmpty()) {
            model.uploadDirectoryLabel = model.dateDirectory(value.resolvedDirectory)
        }
        // Batch state refreshes only while the repository has no load failure.
        if (model.repository.loadFailure == null) model.refreshBatchState()
    }
}
