/*
 * Provides a persistent signing identity: an RSA key pair in AndroidKeyStore under a fixed alias,
 * plus a random UUID device id in private preferences. Both are created on first use by
 * getOrCreate, which returns the id and the encoded public key. privateKey casts the keystore
 * entry, so it relies on the key pair already existing.
 */
package com.garmetia.app.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.util.UUID

class PcDeviceIdentityStore(context: Context) {
    private val preferences = context.getSharedPreferences("pc-receiver-identity", Context.MODE_PRIVATE)
    private val alias = "photo-offload-pc-device-signing-v2"

    fun getOrCreate(): PcDeviceIdentity {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            // The key is limited to signing and verifying with SHA-256 and PKCS#1 v1.5 padding.
            generator.initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build())
            generator.generateKeyPair()
        }
        val certificate = keyStore.getCertificate(alias)
        // A new UUID is generated and saved only when no id is stored; apply writes it
        // asynchronously.
        val deviceId = preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("device_id", it).apply()
        }
        return PcDeviceIdentity(
            deviceId,
            Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP),
            alias)
    }

    fun privateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // No password is passed, since AndroidKeyStore entries are not protected by one.
        return keyStore.getKey(alias, null) as PrivateKey
    }
}
