/*
 * Bundles the settings for one transfer run; unless one is passed, target is an SSH target built
 * from the same profile.
 */
package com.garmetia.app.core

data class TransferRequest(
    val profile: ConnectionProfile,
    val credentials: SshCredentials,
    val items: List<LocalMedia>,
    val resume: Boolean,
    val workers: Int,
    val batchSize: Int = 500,
    val deleteCheck: Boolean = false,
    val batchId: String? = null,
    val target: BackupTargetSpec = BackupTargetSpec.Ssh(profile),
)
