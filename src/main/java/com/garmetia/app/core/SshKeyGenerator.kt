/*
 * Generates a fresh 3072-bit RSA key pair with JSch and returns the private key bytes together
 * with a one-line public key.
 */
package com.garmetia.app.core

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID

object SshKeyGenerator {
    fun generate(): GeneratedSshKey {
        val jsch = JSch()
        val pair = try {
            KeyPair.genKeyPair(jsch, KeyPair.RSA, 3072)
        } catch (e: Exception) {
            throw IllegalStateException("无法生成 RSA 3072 SSH 密钥", e)
        }
        try {
            val privateOutput = ByteArrayOutputStream()
            pair.writePrivateKey(privateOutput)
            val blob = pair.publicKeyBlob ?: error("无法读取生成的公钥")
            // Line is the key type, the Base64 public blob and a label that a random UUID makes
            // differ for each key.
            val public = "ssh-rsa ${Base64.getEncoder().encodeToString(blob)} photo-offload-${UUID.randomUUID()}"
            return GeneratedSshKey(privateOutput.toByteArray(), public)
        } finally {
            // Runs even when writing fails, so the key pair is always disposed.
            pair.dispose()
        }
    }
}
