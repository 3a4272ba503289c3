/*
 * Stores named strings or byte arrays encrypted on the device. write and writeBytes encrypt under
 * one key that key() fetches or creates on demand, and read and readBytes reverse that. A name
 * that was never written comes back as null.
 */
package com.garmetia.app.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Values are encrypted with an AES-GCM key held in AndroidKeyStore and kept in private shared
 * preferences as Base64 of IV + ciphertext. Any key store failure is thrown to the caller.
 */
class SecretStore(context: Context) {
    /**
     * Every instance uses the same "secrets" preferences file, so values written through one
     * instance can be read through another.
     */
    private val preferences = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)
    /**
     * The alias is fixed, so every instance and every launch looks up the same key and reuses it
     * once it has been generated.
     */
    private val alias = "photo-offload-secrets"

    fun read(name: String): String? = readBytes(name)?.let { String(it, Charsets.UTF_8) }

    fun write(name: String, value: String) = writeBytes(name, value.toByteArray(Charsets.UTF_8))

    fun readBytes(name: String): ByteArray? {
        // A missing name returns null before the key store is touched.
        val stored = preferences.getString(name, null) ?: return null
        val data = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV that writeBytes put in front. The rest is ciphertext with
        // its 128-bit tag, and doFinal throws if the tag does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }

    fun writeBytes(name: String, value: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a fresh random one on each call. It is read back
        // from cipher.iv and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val encoded = Base64.encodeToString(cipher.iv + cipher.doFinal(value), Base64.NO_WRAP)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().putString(name, encoded).commit()) { "安全存储不可用" }
    }

    fun remove(name: String) {
        preferences.edit().remove(name).commit()
    }

    private fun key(): SecretKey {
        // load(null) must run before the key store can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
