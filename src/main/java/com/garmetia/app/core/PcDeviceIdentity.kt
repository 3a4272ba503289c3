/*
 * Holds the device id, Base64 public key and keystore alias.
 */
package com.garmetia.app.core

data class PcDeviceIdentity(val deviceId: String, val publicKey: String, val keyAlias: String)
