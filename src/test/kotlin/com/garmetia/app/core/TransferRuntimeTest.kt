/*
 * Drives TransferRuntime end to end. Media come from a MediaStoreHost backed by a folder under the
 * app's files, tasks and batches from a TransferStore, and uploads go to an SSH server launched
 * once by stubs/sshd/start.sh, whose settings are read from an env file. One test uses the PC
 * receiver process instead. Each test puts a random tag in its media names, so transfer() picks
 * only its own items. transfer() submits a request, drains it with executePending and returns the
 * batch id from runtime state. onState runs an action at a chosen state update, which lets tests
 * pause or alter files mid-run.
 */
package com.garmetia.app.core

import android.app.Application
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.R
import com.garmetia.app.host.AndroidKeyStoreHost
import com.garmetia.app.host.MediaStoreHost
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transfer engine end to end: MediaStore stand-in → TransferRuntime → local OpenSSH server (and the PC receiver stand-in). */
@RunWith(RobolectricTestRunner::class)
class TransferRuntimeTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val folder = File(context.filesDir, "media")
    /**
     * Random eight-character tag separating this test's files from others in the same folder.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    /**
     * getValue throws if the server's env file lacks a setting.
     */
    private val profile = ConnectionProfile(env.getValue("SSHD_HOST"), env.getValue("SSHD_PORT").toInt(), env.getValue("SSHD_USER"), "~/GarmeTia")
    private val credentials = SshCredentials(env.getValue("SSHD_PASSWORD"))
    private lateinit var media: MediaStoreHost
    private lateinit var store: TransferStore
    private lateinit var runtime: TransferRuntime

    @Before
    fun setUp() {
        AndroidKeyStoreHost.install()
        media = MediaStoreHost.install(folder)
        store = TransferStore(context)
        runtime = TransferRuntime(context, TransferRepository(store))
        // The first connect to an unknown server throws HostTrustRequired. Its request is trusted,
        // so transfers in the test connect without stopping for trust. use closes each target.
        try { SshTarget(context).use { it.connect(profile, credentials) } } catch (trust: HostTrustRequired) { SshTarget(context).trust(trust.request) }
    }

    @Test
    fun transferVerifiesPublishesAndRecordsEveryItem() {
        // An odd size, exactly 1 MiB, and 5 bytes.
        val sizes = listOf(700_000, 1_048_576, 5)
        sizes.forEachIndexed { index, size -> media.add("IMG_${tag}_$index.jpg", bytes(size, index)) }
        val batchId = transfer()
        val tasks = store.tasks(batchId)
        assertEquals(List(3) { UploadStatus.VERIFIED }, tasks.map { it.status })
        // The server shares this machine's filesystem, so remote paths are read directly with
        // File.
        assertEquals(tasks.map { it.sourceHash }, tasks.map { sha256(File(it.remotePath).readBytes()) })
        // Publishing leaves no .part file behind.
        assertFalse(tasks.any { File(it.remotePath + ".part").exists() })
        // One record per task, matched by URI.
        assertEquals(tasks.map { it.uri }.toSet(), store.batchRecords(batchId).map { it.uri.toString() }.toSet())
        assertEquals(BatchTransferPhase.SUCCEEDED to DeletionPhase.DECISION_REQUIRED, store.batchState(batchId)!!.let { it.transfer to it.deletion })
        val state = runtime.state.value
        assertEquals(listOf(3, 3, 0), listOf(state.totalItems, state.completedItems, state.failedItems))
        // Sent bytes equal the total, the sum of the three sizes.
        assertEquals(listOf(sizes.sum().toLong(), sizes.sum().toLong()), listOf(state.totalBytes, state.sentBytes))
        // The finish message is formatted with 3 completed and 0 failed.
        assertEquals(context.getString(R.string.backup_transfer_finished, 3, 0), state.message)
        assertFalse(state.running)
    }

    @Test
    fun pauseKeepsOffsetsAndResumeFinishes() {
        // Three 6 MB videos, so uploads are still running when the pause lands.
        repeat(3) { media.add("VID_${tag}_$it.mp4", bytes(6_000_000, it)) }
        // Unconfined: the pause lands on the worker thread at the first progress update, before its next chunk.
        onState({ it.sentBytes > 0 }) { runtime.pause() }
        val batchId = transfer()
        assertEquals(BatchTransferPhase.PAUSED, store.batchState(batchId)!!.transfer)
        // Tasks stopped part-way, with an offset above 0 and below their size.
        val partial = store.tasks(batchId).filter { it.partSize in 1 until it.sourceSize }
        assertTrue(partial.isNotEmpty())
        partial.forEach {
            assertEquals(UploadStatus.RETRY, it.status)
            // The kept offset equals the .part file's length on the server, so a resume continues
            // exactly where the data ends.
            assertEquals(it.partSize, File(it.remotePath + ".part").length())
        }
        // The pause request is cleared once the pause has taken effect.
        assertFalse(runtime.state.value.pauseRequested)

        // Resume passes no items and must reuse the same batch.
        assertEquals(batchId, transfer(resume = batchId))
        val tasks = store.tasks(batchId)
        assertEquals(List(3) { UploadStatus.VERIFIED }, tasks.map { it.status })
        assertEquals(tasks.map { it.sourceHash }, tasks.map { sha256(File(it.remotePath).readBytes()) })
        assertEquals(3, store.batchRecords(batchId).size)
        assertEquals(BatchTransferPhase.SUCCEEDED, store.batchState(batchId)!!.transfer)
    }

    @Test
    fun changedSourceFailsAsSourceChanged() {
        media.add("IMG_${tag}_0.jpg", bytes(50_000, 0))
        media.add("IMG_${tag}_1.jpg", bytes(50_000, 1))
        val changed = File(folder, "IMG_${tag}_0.jpg")
        // Changed after the batch recorded its hash, before any upload.
        onState({ it.phase == TransferPhase.TRANSFERRING }) { changed.appendBytes(byteArrayOf(7)) }
        val batchId = transfer()
        val byName = store.tasks(batchId).associateBy { it.name }
        // The changed file fails as SOURCE_CHANGED with the localized message, without any retry.
        assertEquals(UploadStatus.SOURCE_CHANGED, byName.getValue(changed.name).status)
        assertEquals(context.getString(R.string.backup_source_changed), byName.getValue(changed.name).error)
        assertEquals(UploadStatus.VERIFIED, byName.getValue("IMG_${tag}_1.jpg").status)
        // Only the intact item gets a record, so only it could later be offered for deletion.
        assertEquals(listOf("IMG_${tag}_1.jpg"), store.batchRecords(batchId).map { it.name })
        assertEquals(BatchTransferPhase.SUCCEEDED_WITH_FAILURES, store.batchState(batchId)!!.transfer)
        assertEquals(1, runtime.state.value.failedItems)
    }

    @Test
    fun deletionCheckBlocksTamperedCopyAndPassesIntactOnes() {
        repeat(2) { media.add("IMG_${tag}_$it.jpg", bytes(80_000, it)) }
        val batchId = transfer()
        // The first task's remote copy is tampered with by appending one byte; the original bytes
        // are kept to restore it.
        val tampered = File(store.tasks(batchId)[0].remotePath)
        val original = tampered.readBytes()
        tampered.appendBytes(byteArrayOf(1))
        // The batch must be in deletion selection before a delete-check request runs for it.
        store.transitionBatch(batchId, BatchEvent.DeletionNowSelected)
        run(request(emptyList(), deleteCheck = true, batchId = batchId))
        assertEquals(DeletionPhase.BLOCKED, store.batchState(batchId)!!.deletion)
        assertEquals(1, runtime.state.value.errors.size)
        // Errors begin with the tampered file's name.
        assertTrue(runtime.state.value.errors[0].startsWith(tampered.name))
        // No deletion request id is issued while the check is blocked.
        assertNull(runtime.state.value.deletionReadyId)

        tampered.writeBytes(original)
        // After BLOCKED, choosing deletion again is allowed, so the check can rerun on the
        // restored copy.
        store.transitionBatch(batchId, BatchEvent.DeletionNowSelected)
        run(request(emptyList(), deleteCheck = true, batchId = batchId))
        val state = runtime.state.value
        assertEquals(DeletionPhase.AWAITING_SYSTEM_CONFIRMATION, store.batchState(batchId)!!.deletion)
        assertEquals(batchId, state.deletionBatchId)
        val uris = store.tasks(batchId).map { it.uri }.toSet()
        // The first claim returns every URI of the batch. A second claim with the same id returns
        // none.
        assertEquals(uris, runtime.claimDeletionConfirmation(state.deletionReadyId!!).map { it.toString() }.toSet())
        assertEquals(emptyList<Any>(), runtime.claimDeletionConfirmation(state.deletionReadyId!!))
        // Both records move to the deleting phase once confirmation is claimed.
        assertEquals(List(2) { "deleting" }, store.batchRecords(batchId).map { it.phase })
    }

    @Test
    fun batchWhoseFolderCannotBeMadeFailsThenResumes() {
        // Folder opened for writing and entry by all users, so the server's login account can
        // create folders in it.
        val base = kotlin.io.path.createTempDirectory("garmetia").toFile().apply { setWritable(true, false); setExecutable(true, false) }
        // A plain file takes the folder path built from this device's model and today's date, so
        // the batch folder cannot be created.
        val dated = File(uploadDirectory(base.path, Build.MODEL, LocalDate.now().toString())).apply { writeText("plain") }
        repeat(2) { media.add("IMG_${tag}_$it.jpg", bytes(30_000, it)) }
        // The same server, with this temporary folder as the target directory.
        val target = BackupTargetSpec.Ssh(profile.copy(directory = base.path))
        val batchId = transfer(target = target)
        assertEquals(BatchTransferPhase.FAILED, store.batchState(batchId)!!.transfer)
        // The single error says the subfolder path is occupied by a file.
        assertEquals(listOf("上传子目录路径已被文件占用"), runtime.state.value.errors)

        // With the file gone, resuming the same batch creates the folder and finishes.
        dated.delete()
        assertEquals(batchId, transfer(resume = batchId, target = target))
        assertEquals(List(2) { UploadStatus.VERIFIED }, store.tasks(batchId).map { it.status })
        assertEquals(BatchTransferPhase.SUCCEEDED, store.batchState(batchId)!!.transfer)
    }

    @Test
    fun transferToPairedPcReceiverVerifiesEveryItem() {
        val dir = kotlin.io.path.createTempDirectory("pc-receiver").toFile()
        // Started directly here; destroyed in finally. Its folder is not deleted.
        val receiver = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/pc-receiver/PcReceiver.java",
            "--port", "0", "--dir", dir.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            val text = checkNotNull(receiver.inputStream.bufferedReader().readLine()) { "PC receiver stand-in did not start" }
            val pc = PcReceiverClient(PcDeviceIdentityStore(context)).confirm(PcPairingPayload.parse(text, System.currentTimeMillis() / 1000), "Pixel", null)
            // Sizes are 10 bytes and 5,000,010 bytes.
            repeat(2) { media.add("IMG_${tag}_$it.jpg", bytes(5_000_000 * it + 10, it)) }
            val batchId = transfer(target = BackupTargetSpec.Pc(pc))
            val tasks = store.tasks(batchId)
            assertEquals(List(2) { UploadStatus.VERIFIED }, tasks.map { it.status })
            // Receiver remote paths are relative to its folder.
            assertEquals(tasks.map { it.sourceHash }, tasks.map { sha256(File(dir, it.remotePath).readBytes()) })
            // Records for this target carry the PC's device id as their identity.
            assertEquals(List(2) { pc.deviceId }, store.batchRecords(batchId).map { it.targetIdentity })
        } finally {
            receiver.destroy()
        }
    }

    /**
     * Builds a request with the shared profile and credentials. The target can override where
     * files go.
     */
    private fun request(items: List<LocalMedia>, resume: Boolean = false, deleteCheck: Boolean = false, batchId: String? = null,
        target: BackupTargetSpec = BackupTargetSpec.Ssh(profile)) =
        TransferRequest(profile, credentials, items, resume, 2, deleteCheck = deleteCheck, batchId = batchId, target = target)

    /**
     * Queues the request and runs it to completion on this thread. Nothing may remain queued
     * afterwards.
     */
    private fun run(request: TransferRequest) = runBlocking {
        runtime.submit(request)
        runtime.executePending()
        assertFalse(runtime.hasPending())
    }

    /** Transfers this test's media (or resumes [resume]) and returns the batch id. */
    private fun transfer(resume: String? = null, target: BackupTargetSpec = BackupTargetSpec.Ssh(profile)): String {
        // At most the ten oldest items, narrowed to this test's tag.
        val items = MediaLibrary(context).oldest(10).filter { tag in it.name }
        run(request(if (resume == null) items else emptyList(), resume = resume != null, batchId = resume, target = target))
        // A null batch id means the run stopped before a batch existed; the state's message is
        // then the failure text.
        return checkNotNull(runtime.state.value.batchId) { runtime.state.value.message }
    }

    private fun onState(condition: (TransferRunState) -> Boolean, action: () -> Unit) {
        // first suspends until the condition holds. With Unconfined, the action then runs on the
        // thread that emitted that state, before it moves on. The action fires only once.
        CoroutineScope(Dispatchers.Unconfined).launch { runtime.state.first(condition); action() }
    }

    companion object {
        /**
         * Starts the server once per JVM. Its combined output is kept for the failure message.
         * Settings come from the env file in SSHD_STATE, or /tmp/garmetia-sshd if unset, split at
         * the first =.
         */
        private val env: Map<String, String> by lazy {
            val start = ProcessBuilder("bash", "stubs/sshd/start.sh").redirectErrorStream(true).start()
            val output = start.inputStream.bufferedReader().readText()
            check(start.waitFor() == 0) { "sshd stand-in did not start: $output" }
            File(System.getenv("SSHD_STATE") ?: "/tmp/garmetia-sshd", "env").readLines().filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }

        /**
         * Bytes vary with position, seed and 4096-byte block, so files with different seeds
         * differ.
         */
        fun bytes(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed * 7 + it / 4096).toByte() }

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
