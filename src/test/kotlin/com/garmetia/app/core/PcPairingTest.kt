/*
 * Pairs with a real receiver process started from stubs/pc-receiver/PcReceiver.java. It checks
 * parsing of the pairing text, the confirmed profile, upload with checkpoints and verified
 * publishing, and certificate pinning. Two receivers are created lazily and shared by all tests in
 * the class. Each prints its pairing JSON as its first output line, which the tests parse and
 * edit. The AfterClass hook stops both processes and deletes their folders. The keystore provider
 * is installed before each test, as in the other core tests.
 */
package com.garmetia.app.core

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.host.AndroidKeyStoreHost
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PcPairingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Current time in seconds, the unit parse compares the expiry against.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun installKeyStore() = AndroidKeyStoreHost.install()

    /**
     * Confirms the first receiver's pairing under the device name Pixel. A previous profile, if
     * given, is handed to confirm.
     */
    private fun pair(previous: PcReceiverProfile? = null) =
        PcReceiverClient(PcDeviceIdentityStore(context)).confirm(PcPairingPayload.parse(first.text, now), "Pixel", previous)

    @Test
    fun pairsFromPrintedTextKeepsIdentityAndRefusesStaleOrMalformedText() {
        val text = JSONObject(first.text)
        val profile = pair()
        // Address, port and fingerprint come straight from the pairing text, and the device id is
        // the one held by the identity store.
        assertEquals(listOf(text.getString("host"), text.getInt("port"), text.getString("fingerprint"), PcDeviceIdentityStore(context).getOrCreate().deviceId),
            listOf(profile.address, profile.port, profile.certificateFingerprint, profile.deviceId))
        // Re-pairing over an earlier profile keeps that profile's device id.
        assertEquals("earlier", pair(previous = profile.copy(deviceId = "earlier")).deviceId)

        // An expiry equal to now already counts as expired. put changes text itself, so the next
        // JSON case starts from this edited object.
        val stale = text.put("expires", now).toString()
        assertEquals("配对信息已过期，请在电脑上重新生成",
            assertThrows(IllegalArgumentException::class.java) { PcPairingPayload.parse(stale, now) }.message)
        // Text that is not JSON, and JSON whose fingerprint uses another digest scheme, both give
        // the generic invalid message. The expiry is moved 60 s ahead so it is not the cause.
        for (bad in listOf("garmetia", text.put("expires", now + 60).put("fingerprint", "MD5:x").toString())) {
            assertEquals("配对信息无效", assertThrows(IllegalArgumentException::class.java) { PcPairingPayload.parse(bad, now) }.message)
        }
    }

    @Test
    fun transferVerifiesAndPublishesMatchingFiles() {
        // A target for a fresh pairing. prepareBatch ties batch-1 to its folder before any upload.
        val target = PcBackupTarget(context, pair())
        target.prepareBatch("batch-1", "/Pixel_2026-01-02")
        val sizes = listOf(9_000_000, 1_234)
        val tasks = sizes.mapIndexed { index, size ->
            val bytes = ByteArray(size) { (it * 31 + index).toByte() }
            TransferTask("item-$index", "batch-1", "content://media/$index", "IMG_$index.jpg", "PHOTO", size.toLong(),
                sha256(bytes), 0, "/Pixel_2026-01-02/IMG_$index.jpg", UploadStatus.PENDING, 0, null, 0, 0, null) to bytes
        }
        for ((task, bytes) in tasks) {
            // Before upload there is no checkpoint: not complete, offset 0.
            assertEquals(BackupCheckpoint(false, 0), target.checkpoint(task))
            val acknowledged = mutableListOf<Long>()
            // Uploads from offset 0 and collects every offset the receiver acknowledges.
            target.upload(task, bytes.inputStream(), 0) { acknowledged += it }
            target.verifyAndPublish(task)
            // The last acknowledgment equals the full size.
            assertEquals(task.sourceSize, acknowledged.last())
            // Once published, the checkpoint reports complete at the full size.
            assertEquals(BackupCheckpoint(true, task.sourceSize), target.checkpoint(task))
            // The published file sits under the receiver's folder at the task's remote path, and
            // its hash matches the source.
            val published = File(first.dir, "Pixel_2026-01-02/${task.name}")
            assertEquals(task.sourceHash, sha256(published.readBytes()))
        }
        val (task, _) = tasks[1]
        val record = VerifiedMedia(Uri.parse(task.uri), task.name, task.sourceHash!!, task.sourceSize, task.remotePath, target.identity)
        // An intact copy revalidates. After appending to the published file, revalidation throws
        // IllegalStateException.
        target.revalidate(record, task)
        File(first.dir, "Pixel_2026-01-02/${task.name}").appendText("changed")
        assertThrows(IllegalStateException::class.java) { target.revalidate(record, task) }
    }

    @Test
    fun pinRefusesAnotherCertificate() {
        val profile = pair()
        // Same fingerprint as the first receiver, but the port of the second, whose certificate
        // differs.
        val elsewhere = profile.copy(port = JSONObject(second.text).getInt("port"))
        // The second receiver's pairing text, edited to claim the first receiver's fingerprint.
        val impostor = JSONObject(second.text).put("fingerprint", profile.certificateFingerprint).toString()
        val failures = listOf(
            runCatching { PcReceiverTransferClient(context, PcDeviceIdentityStore(context), elsewhere).checkConnection() },
            runCatching { PcReceiverClient(PcDeviceIdentityStore(context)).confirm(PcPairingPayload.parse(impostor, now), "Pixel", null) })
        for (failure in failures) {
            // The identity failure may be wrapped, so the whole cause chain is searched for it.
            assertTrue(generateSequence(failure.exceptionOrNull()) { it.cause }.any { it is PcReceiverTransferClient.IdentityFailure })
        }
    }

    /** The stand-in receiver, run as its own process on a free port, printing its pairing text first. */
    class Receiver {
        /**
         * Temporary folder the receiver writes published files into.
         */
        val dir: File = kotlin.io.path.createTempDirectory("pc-receiver").toFile()
        /**
         * Runs the single-file Java source with the JVM running the tests. Port 0 lets the
         * receiver take a free port, and its stderr goes to the test output.
         */
        val process: Process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/pc-receiver/PcReceiver.java", "--port", "0", "--dir", dir.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        /**
         * Blocks until the first output line, the pairing text; end of stream means the process
         * exited before printing it.
         */
        val text: String = process.inputStream.bufferedReader().readLine() ?: error("PC receiver stand-in did not start")
    }

    companion object {
        /**
         * Lazy: each receiver starts on first use. The second one is only needed by the pin test.
         */
        private val first by lazy { Receiver() }
        private val second by lazy { Receiver() }

        /**
         * Lowercase hex SHA-256, the form compared with task hashes.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Touching first and second here starts them if no test did, then each is destroyed, given
         * up to 5 s to exit, and its folder removed.
         */
        @JvmStatic @AfterClass
        fun stop() = listOf(first, second).forEach { it.process.destroy(); it.process.waitFor(5, TimeUnit.SECONDS); it.dir.deleteRecursively() }
    }
}
