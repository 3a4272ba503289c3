/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, used by the start and the tests under
 * Robolectric (which has none). It serves KeyStore "AndroidKeyStore", KeyGenerator AES and
 * KeyPairGenerator RSA, each generator taking a KeyGenParameterSpec (alias, key size). Keys stay in
 * memory for the process and are ordinary JDK keys, so Cipher and Signature run on the JDK provider
 * with them; a key pair's certificate only carries its public key.
 */
package com.garmetia.app.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreHost {
    private const val NAME = "AndroidKeyStore"
    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())
    /**
     * Entries live only in this map for the life of the process, unlike Android's keystore, whose
     * keys persist across app restarts.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Adds the provider after the JDK's (as on Android, so plain "RSA" or "AES" look-ups still get
     * the JDK). Idempotent; a provider of that name from another Robolectric sandbox is replaced.
     */
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == HostProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(HostProvider())
    }

    private class HostProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(HostService(this, "KeyStore", NAME) { HostKeyStore() })
            putService(HostService(this, "KeyGenerator", "AES") { HostAesKeyGenerator() })
            putService(HostService(this, "KeyPairGenerator", "RSA") { HostKeyPairGenerator("RSA") })
        }
    }

    private class HostService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, HostService::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class HostCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding is the public key's own rather than a DER certificate, and both verify
         * overloads return for any key without checking a signature, unlike the self-signed X.509
         * certificate Android issues for a generated pair.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "AndroidKeyStore stand-in certificate for ${key.algorithm}"
        override fun getPublicKey(): PublicKey = key
    }

    private fun spec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("需要 KeyGenParameterSpec")

    private class HostKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            // Android accepts trusted certificate entries; this stub throws for any attempt to set
            // one.
            throw UnsupportedOperationException()
        }
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException()
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        // Like Android's, an entry is read without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val entry = entries[alias] ?: return null
            return when (val key = entry.key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, arrayOf(entry.certificate!!))
                else -> null
            }
        }
    }

    private class HostAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("需要 KeyGenParameterSpec")
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("需要 KeyGenParameterSpec")
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size of the spec are used; purposes, block modes and paddings
            // are ignored, so Cipher runs in any mode, where Android rejects uses the spec did not
            // authorize.
            val spec = spec(params)
            if (spec.keySize != -1 && spec.keySize !in listOf(128, 192, 256)) {
                throw InvalidAlgorithmParameterException("AES 密钥长度无效：${spec.keySize}")
            }
            this.spec = spec
        }
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator 未初始化" }
            val bytes = ByteArray((if (spec.keySize == -1) 128 else spec.keySize) / 8).also(SecureRandom()::nextBytes)
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, whereas an
            // Android keystore key returns null there.
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = Entry(it, null) }
        }
    }

    private class HostKeyPairGenerator(private val algorithm: String) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidParameterException("需要 KeyGenParameterSpec")
        }
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
        }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "KeyPairGenerator 未初始化" }
            // The JDK's generator, not this provider's.
            val jdk = Security.getProviders("KeyPairGenerator.$algorithm").first { it.name != NAME }
            val generator = KeyPairGenerator.getInstance(algorithm, jdk)
            generator.initialize(if (spec.keySize == -1) 2048 else spec.keySize)
            return generator.generateKeyPair().also {
                entries[spec.keystoreAlias] = Entry(it.private, HostCertificate(it.public))
            }
        }
    }
}
