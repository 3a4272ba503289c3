/*
 * Closed set of targets: an SSH profile or a paired PC receiver.
 */
package com.garmetia.app.core

sealed interface BackupTargetSpec {
    data class Ssh(val profile: ConnectionProfile) : BackupTargetSpec
    data class Pc(val profile: PcReceiverProfile) : BackupTargetSpec
}
