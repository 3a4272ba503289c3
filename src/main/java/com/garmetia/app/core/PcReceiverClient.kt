/*
 * Confirms a pairing with a PC receiver: sends this phone's device id, name and public key with
 * the pairing token to POST /v1/pairing, signed like every PcReceiverTransferClient request and
 * pinned to the certificate fingerprint of the pairing text, then builds the profile to store.
 */
package com.garmetia.app.core

import android.util.Base64

import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.UUID

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

class PcReceiverClient(private val identityStore: PcDeviceIdentityStore) {
    /**
     * Pairing again with the same receiver (same certificate fingerprint) keeps the earlier
     * profile's device id, so its batches still resolve to this target.
     */
    fun confirm(payload: PcPairingPayload, deviceName: String, previous: PcReceiverProfile?): PcReceiverProfile {
        val identity = identityStore.getOrCreate()
        val deviceId = previous?.takeIf { it.certificateFingerprint == payload.certificateFingerprint }?.deviceId
            ?: identity.deviceId
        val body = JSONObject().apply {
            put("token", payload.token)
            put("device_id", deviceId)
            put("device_name", deviceName)
        }.toString().toByteArray(Charsets.UTF_8)
        val path = "/v1/pairing"
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(identityStore.privateKey())
            update("POST\n$path\n$timestamp\n$nonce\n$bodyHash".toByteArray(Charsets.UTF_8))
            sign()
        }
        val connection = (URL("https://${payload.host}:${payload.port}$path").openConnection() as HttpsURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Device-Id", deviceId)
            setRequestProperty("X-Device-Public-Key", identity.publicKey)
            setRequestProperty("X-Timestamp", timestamp.toString())
            setRequestProperty("X-Nonce", nonce)
            setRequestProperty("X-Signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        }
        pin(connection, payload.certificateFingerprint)
        try {
            connection.connect()
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            if (status !in 200..299) throw PcReceiverTransferClient.HttpFailure(status, "配对失败：HTTP $status")
        } finally {
            connection.disconnect()
        }
        return PcReceiverProfile(
            deviceId,
            payload.receiverName,
            payload.host,
            payload.port,
            payload.certificateFingerprint,
            System.currentTimeMillis())
    }

    // Trusts only the certificate whose DER SHA-256, as "SHA256:" + standard Base64, is the expected one.
    private fun pin(connection: HttpsURLConnection, fingerprint: String) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val actual = chain.firstOrNull()?.let {
                    "SHA256:" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(it.encoded), Base64.NO_WRAP)
                }
                if (actual != fingerprint) throw PcReceiverTransferClient.IdentityFailure("电脑的证书指纹与配对信息不符")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        connection.sslSocketFactory = SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(trustManager), SecureRandom()) }
            .socketFactory
        connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
    }
}
