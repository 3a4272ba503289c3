/*
 * Runs one media scan for a chosen backup target. It opens the target through the model's factory
 * with the given credentials and asks the media library for up to scanLimit items of the requested
 * kind and order, excluding URIs the transfer store reserved for the opened target's identity. use
 * closes the target even when listing throws.
 */
package com.garmetia.app

import com.garmetia.app.core.BackupTargetSpec
import com.garmetia.app.core.LocalMedia
import com.garmetia.app.core.MediaKind
import com.garmetia.app.core.SshCredentials

internal class OffloadModelScan(
    private val model: OffloadModel,
    private val target: BackupTargetSpec,
    private val credentials: SshCredentials,
    private val scanLimit: Int,
    private val kind: MediaKind?,
    private val newestFirst: Boolean,
) {
    // Lists local media, skipping items already reserved for the opened target.
    fun scan(): List<LocalMedia> = model.targetFactory.open(target, credentials).use { open ->
        model.library.oldest(
            scanLimit,
            kind,
            model.transferStore.reservedMediaUris(open.identity),
            newestFirst,
        )
    }
}
