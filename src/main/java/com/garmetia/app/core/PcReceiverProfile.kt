/*
 * Holds a paired receiver's identity, endpoint, pinned certificate fingerprint and pairing time.
 */
package com.garmetia.app.core

data class PcReceiverProfile(
    val deviceId: String,
    val displayName: String,
    val address: String,
    val port: Int,
    val certificateFingerprint: String,
    val pairedAt: Long
)
