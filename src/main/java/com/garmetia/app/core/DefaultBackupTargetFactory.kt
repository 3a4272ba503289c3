/*
 * Builds the backup target for a spec, choosing the PC or SSH implementation by the spec's
 * subtype; only the SSH target receives the credentials.
 */
package com.garmetia.app.core

import android.content.Context

class DefaultBackupTargetFactory(
    private val context: Context
) : BackupTargetFactory {
    override fun open(spec: BackupTargetSpec, credentials: SshCredentials): BackupTarget = when (spec) {
        is BackupTargetSpec.Pc -> PcBackupTarget(context, spec.profile)
        is BackupTargetSpec.Ssh -> SshBackupTarget(context, spec.profile, credentials)
    }
}
