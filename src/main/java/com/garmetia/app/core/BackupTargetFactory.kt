/*
 * Opens a BackupTarget for a target spec using SSH credentials.
 */
package com.garmetia.app.core

fun interface BackupTargetFactory { fun open(spec: BackupTargetSpec, credentials: SshCredentials): BackupTarget }
