/*
 * Checks a backup target according to its kind. A PC target is checked by a receiver client built
 * from the application context and a device identity store. An SSH target is checked by opening it
 * through the model's factory and closing it at once.
 */
package com.garmetia.app

import android.app.Application
import com.garmetia.app.core.BackupTargetSpec
import com.garmetia.app.core.PcDeviceIdentityStore
import com.garmetia.app.core.PcReceiverTransferClient
import com.garmetia.app.core.SshCredentials

internal class TargetConnectionCheckTask(
    private val spec: BackupTargetSpec,
    private val model: OffloadModel,
    private val credentials: SshCredentials,
) {
    fun run() {
        when (spec) {
            is BackupTargetSpec.Pc -> {
                // The SSH credentials are not used on this branch; only the spec's PC profile
                // reaches the client.
                PcReceiverTransferClient(
                    model.getApplication<Application>(),
                    PcDeviceIdentityStore(model.getApplication<Application>()),
                    spec.profile,
                ).checkConnection()
            }
            // Opening the target is the check; it is closed again right away.
            is BackupTargetSpec.Ssh ->
                model.targetFactory.open(spec, credentials).use { }
        }
    }
}
