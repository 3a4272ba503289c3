/*
 * Installs the public key on the configured SSH target using a password, closing the target
 * afterward.
 */
package com.garmetia.app

import com.garmetia.app.core.SshTarget

internal fun OffloadModel.installGeneratedKey(password: String) {
    SshTarget(application).use { it.installPublicKey(profile(), password, publicKey) }
}
