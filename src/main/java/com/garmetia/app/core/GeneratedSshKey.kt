/*
 * Holds private key bytes and public key text; equality compares the array by reference.
 */
package com.garmetia.app.core

data class GeneratedSshKey(val privateKey: ByteArray, val publicKey: String)
