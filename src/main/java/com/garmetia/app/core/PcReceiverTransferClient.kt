/*
 * Talks to the paired PC receiver over HTTPS to create a batch, register items, upload item
 * content in ranged chunks, and request verification, revalidation or status. Every call ends in
 * the byte-array request, which signs a canonical string with the device key and sets identity
 * headers. It also pins the server certificate to the profile fingerprint before connecting. A 2xx
 * JSON reply becomes the result, and any other status becomes an HttpFailure.
 */
package com.garmetia.app.core

import android.content.Context
import android.util.Base64

import com.garmetia.app.R

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

class PcReceiverTransferClient(
    private val context: Context,
    private val identityStore: PcDeviceIdentityStore,
    private val profile: PcReceiverProfile
) {
    /**
     * This is read once when the client is built, and its publicKey goes into the
     * X-Device-Public-Key header of every request.
     */
    private val identity = identityStore.getOrCreate()
    /**
     * Each content PUT carries at most 4,194,304 bytes.
     */
    private val chunkSize = 4 * 1024 * 1024

    fun createBatch(batchId: String, relativeDirectory: String) {
        request("POST", "/v1/batches", JSONObject().apply {
            put("batch_id", batchId)
            put("source_batch_id", batchId)
            put("device_id", profile.deviceId)
            put("relative_directory", relativeDirectory)
        }.toString())
    }

    fun createItem(batchId: String, itemId: String, sourceItemId: String, size: Long, sha256: String, relativePath: String) {
        request("POST", "/v1/items", JSONObject().apply {
            put("item_id", itemId)
            put("batch_id", batchId)
            put("source_item_id", sourceItemId)
            put("source_size", size)
            put("source_sha256", sha256)
            put("relative_path", relativePath)
        }.toString())
    }

    /**
     * The stream is read from its current position, so a caller resuming at startOffset must have
     * already skipped that many bytes. For example, total 10,000,000 from offset 0 gives three
     * PUTs of 4,194,304, 4,194,304 and 1,611,392 bytes, and the last one has the range "bytes
     * 8388608-9999999/10000000". If startOffset is at least total, including a total of 0, nothing
     * is sent and onProgress never runs.
     */
    fun uploadItem(itemId: String, input: InputStream, total: Long, onProgress: (Long) -> Unit, startOffset: Long = 0) {
        val buffer = ByteArray(chunkSize)
        var offset = startOffset
        while (offset < total) {
            val expected = minOf(buffer.size.toLong(), total - offset).toInt()
            var read = 0
            // read may return fewer bytes than asked, so this loop fills exactly expected bytes
            // and the body always matches its Content-Range.
            while (read < expected) {
                val count = input.read(buffer, read, expected - read)
                // A stream that ends before total is reached stops the upload instead of sending a
                // short range.
                if (count < 0) throw IllegalStateException(context.getString(R.string.backup_source_truncated))
                read += count
            }
            val nextOffset = offset + read
            val headers = mapOf(
                "Content-Range" to "bytes $offset-${nextOffset - 1}/$total",
                "Content-Length" to read.toString()
            )
            // copyOf trims the buffer to the bytes actually read. Each chunk is its own signed
            // request, and a failure throws before offset advances.
            request("PUT", "/v1/items/$itemId/content", buffer.copyOf(read), headers)
            offset = nextOffset
            // The callback gets the absolute byte offset acknowledged so far, not the chunk size,
            // so that value can be used as startOffset to resume.
            onProgress(offset)
        }
    }

    fun verifyItem(itemId: String): JSONObject =
        request("POST", "/v1/items/$itemId/verify", "{}")

    fun revalidateItem(itemId: String): JSONObject =
        request("POST", "/v1/items/$itemId/revalidate", "{}")

    fun itemStatus(itemId: String): JSONObject =
        request("GET", "/v1/items/$itemId", "")

    /**
     * Looks up a random batch id that should not exist. A 404 counts as reachable, while any other
     * non-2xx status throws HttpFailure. A certificate mismatch fails during the handshake.
     */
    fun checkConnection() {
        request(
            method = "GET",
            path = "/v1/batches/${UUID.randomUUID()}",
            body = ByteArray(0),
            acceptNotFound = true
        )
    }

    /**
     * Encodes a text body as UTF-8 and never sets acceptNotFound.
     */
    private fun request(
        method: String,
        path: String,
        body: String,
        extraHeaders: Map<String, String> = emptyMap()
    ): JSONObject = request(method, path, body.toByteArray(Charsets.UTF_8), extraHeaders)

    private fun request(
        method: String,
        path: String,
        body: ByteArray,
        extraHeaders: Map<String, String> = emptyMap(),
        acceptNotFound: Boolean = false
    ): JSONObject {
        // The timestamp is in whole seconds, and the nonce is new for every request, so no two
        // requests share a canonical string.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        // This is the lowercase hex SHA-256 of the exact bytes sent. A GET hashes an empty array.
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        // The request is signed with the device key over method, path, timestamp, nonce and body hash.
        val canonical = "$method\n$path\n$timestamp\n$nonce\n$bodyHash"
        // The raw signature is sent Base64-encoded without line breaks in X-Signature. The signed
        // path has no host or port.
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(identityStore.privateKey())
            update(canonical.toByteArray(Charsets.UTF_8))
            sign()
        }
        val url = URL("https://${profile.address}:${profile.port}$path")
        val connection = (url.openConnection() as HttpsURLConnection).apply {
            connectTimeout = 8_000
            // Only the reachability probe uses the short read timeout. Other calls wait up to 60
            // seconds, for example for a 4 MiB chunk or a verify.
            readTimeout = if (acceptNotFound) 8_000 else 60_000
            requestMethod = method
            // GET requests never write a body, but the empty body's hash is still signed.
            doOutput = method != "GET"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Device-Id", profile.deviceId)
            setRequestProperty("X-Device-Public-Key", identity.publicKey)
            setRequestProperty("X-Timestamp", timestamp.toString())
            setRequestProperty("X-Nonce", nonce)
            setRequestProperty("X-Signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            extraHeaders.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        // Pinning has to be set up before connect, because the TLS handshake uses this socket
        // factory.
        pin(connection)
        try {
            connection.connect()
            if (connection.doOutput) connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // This check runs before any stream is read, so the probe's 404 returns an empty
            // object with no body.
            if (acceptNotFound && status == HttpURLConnection.HTTP_NOT_FOUND) return JSONObject()
            // errorStream can be null, so a missing body becomes an empty string instead of
            // failing.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
                .orEmpty()
            if (status !in 200..299) {
                // The error body is read but dropped, so the exception carries only the status.
                throw HttpFailure(status, context.getString(R.string.backup_http_failed, status))
            }
            // A blank success body becomes an empty object, and a non-JSON body makes the
            // JSONObject constructor throw.
            return if (response.isBlank()) JSONObject() else JSONObject(response)
        } finally {
            // This runs on every exit, including the early 404 return and any exception.
            connection.disconnect()
        }
    }

    // Trusts only the server certificate whose SHA-256 fingerprint matches the paired profile.
    private fun pin(connection: HttpsURLConnection) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                if (chain.isEmpty()) throw IllegalStateException(context.getString(R.string.backup_tls_missing))
                // Only the leaf certificate chain[0] is checked: its DER encoding is hashed and
                // written as "SHA256:" followed by standard Base64. That string must equal the
                // stored fingerprint exactly, including case and padding.
                val actual = "SHA256:" + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(chain[0].encoded),
                    Base64.NO_WRAP
                )
                if (actual != profile.certificateFingerprint) {
                    // IdentityFailure is a CertificateException, so throwing it here stops the
                    // handshake before any request data is sent.
                    throw IdentityFailure(context.getString(R.string.backup_tls_mismatch))
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // A fresh SSLContext holding only this trust manager is built for every request.
        connection.sslSocketFactory = SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(trustManager), SecureRandom()) }
            .socketFactory
        connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
    }

    /**
     * The HTTP status is kept as a field so callers can react to specific codes. Being an
     * IOException, it passes through the same paths as network errors.
     */
    class HttpFailure(val status: Int, message: String) : IOException(message)
    class IdentityFailure(message: String) : CertificateException(message)
}
