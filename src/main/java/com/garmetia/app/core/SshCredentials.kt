package com.garmetia.app.core

/**
 * privateKey is null for password login; passphrase unlocks an encrypted private key.
 */
data class SshCredentials(
    val password: String,
    val privateKey: ByteArray? = null,
    val passphrase: String = "",
)
