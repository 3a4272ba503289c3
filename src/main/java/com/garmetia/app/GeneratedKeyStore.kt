/*
 * Saves a generated key pair to secrets, the private key as raw bytes and the public key through
 * write.
 */
package com.garmetia.app

import com.garmetia.app.core.GeneratedSshKey

internal fun OffloadModel.storeGeneratedKey(generated: GeneratedSshKey) {
    secrets.writeBytes(keySecret("private"), generated.privateKey)
    secrets.write(keySecret("public"), generated.publicKey)
}
