/*
 * Produces a new SSH key pair by delegating to SshKeyGenerator.
 */
package com.garmetia.app

import com.garmetia.app.core.GeneratedSshKey
import com.garmetia.app.core.SshKeyGenerator

internal fun OffloadModel.generateSshKey(): GeneratedSshKey = SshKeyGenerator.generate()
