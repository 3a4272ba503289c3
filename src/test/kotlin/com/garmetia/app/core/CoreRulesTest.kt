/*
 * Exercises the core decision code under Robolectric: upload folder naming, profile validation,
 * the connection repository's test and restore cycle, the keystore-backed secret store, the batch
 * state machine and its stored form, the deletion check pool, and choice of transfer screen.
 * Persisted state is read back through a fresh repository or store built on the same application
 * context. This proves a value went to preferences or the database and was not only kept in an
 * object. The keystore provider is installed before every test. The secret-store test removes it
 * and reinstalls it in a finally block, so later tests still find it.
 */
package com.garmetia.app.core

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.TransferUiDestination
import com.garmetia.app.TransferUiSnapshot
import com.garmetia.app.host.AndroidKeyStoreHost
import com.garmetia.app.transferUiDestination
import java.io.IOException
import java.security.MessageDigest
import java.security.Security
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the core files decide: paths, profiles, connection states, secrets, batch states, checks, screens. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * One Application instance per test. Repositories, stores and SshTarget built from it share
     * its preferences and database, so a new instance sees what an earlier one saved.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each test, so the provider is present even if an earlier test removed it.
     */
    @Before
    fun setUp() = AndroidKeyStoreHost.install()

    /**
     * Fails the test if the block does not throw IllegalArgumentException, and otherwise returns
     * the exception's message so the exact user-facing text can be compared.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun uploadDirectoryIsOneSafeSegmentAndRefusesBadDates() {
        // Trailing slash on the base is dropped. The space and slash in the device name each
        // become an underscore, so the name stays one path segment, joined to the date by an
        // underscore.
        assertEquals("/srv/backup/Pixel_8_Pro_EU_2024-05-06", uploadDirectory("/srv/backup/", "Pixel 8 Pro/EU", "2024-05-06"))
        // A device name made only of dots and slashes gives way to Android, so it cannot climb out
        // of the base folder.
        assertEquals("/srv/Android_2024-05-06", uploadDirectory("/srv", "../..", "2024-05-06"))
        // The date must be zero-padded: 2024-5-6 is refused with the date-format message.
        assertEquals("日期格式必须为 YYYY-MM-DD", message { uploadDirectory("/srv", "Pixel", "2024-5-6") })
        // A date followed by path characters is refused as well; only the throw is checked here,
        // not the message.
        message { uploadDirectory("/srv", "Pixel", "2024-05-06/../x") }
    }

    @Test
    fun profileValidationRefusesBlankHostBadPortAndRelativeDirectory() {
        // A host of one space counts as blank.
        assertEquals("请填写主机和用户名", message { ConnectionProfile(" ", 22, "me", "/srv").validate() })
        // 65536 is one past the top of the allowed port range.
        assertEquals("端口必须在 1–65535 之间", message { ConnectionProfile("nas", 65536, "me", "/srv").validate() })
        // A relative directory is refused; absolute paths and the home-based default are the
        // accepted forms.
        assertEquals("目标目录须为绝对路径，或使用默认 ~/GarmeTia", message { ConnectionProfile("nas", 22, "me", "photos").validate() })
        // The default home-relative directory passes without throwing.
        ConnectionProfile("nas", 22, "me", "~/GarmeTia").validate()
    }

    /**
     * Mixed-case host with a non-default port; trust is looked up under the lowercased
     * nas.local:2222.
     */
    private val profile = ConnectionProfile("NAS.local", 2222, "me", "~/GarmeTia")
    /**
     * Fixed key bytes. They only need to be identical in trust() below and in the expected
     * fingerprint.
     */
    private val hostKey = byteArrayOf(0, 0, 0, 7, 115, 115, 104, 45, 114, 115, 97, 1, 2, 3)

    /** Probes run at once on the calling thread, so each test() has ended when it returns. */
    private fun repository(probe: suspend (ConnectionProfile, SshCredentials) -> String = { _, _ -> "/home/me/GarmeTia" }) =
        ConnectionRepository(context, CoroutineScope(Dispatchers.Unconfined), probe)

    @Test
    fun successfulTestIsVerifiedAndRestoredOnlyWithItsPassword() {
        // The host key was trusted before (SshTarget stores it under the lowercased host:port).
        SshTarget(context).trust(HostTrustRequest("nas.local:2222", Base64.encodeToString(hostKey, Base64.NO_WRAP), ""))
        // Expected fingerprint: SHA-256 of the key bytes, standard Base64 without padding,
        // matching the form placed after SHA256: in the identity.
        val sha = java.util.Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(hostKey))
        // Identity is user, fingerprint and resolved directory joined by pipes; the resolved
        // directory is what the default probe returns.
        val identity = "me|SHA256:$sha|/home/me/GarmeTia"
        // savePassword = false: the success shows in this repository's state only.
        val tested = repository().apply { test(profile, SshCredentials("pw"), savePassword = false) }.state.value
        assertEquals(listOf<Any?>(ConnectionPhase.VERIFIED, "/home/me/GarmeTia", identity), listOf(tested.phase, tested.resolvedDirectory, tested.targetIdentity))
        // A fresh repository starts at NEEDS_CREDENTIALS, so the verified result was not stored
        // without a saved password.
        assertEquals(ConnectionPhase.NEEDS_CREDENTIALS, repository().state.value.phase)

        // With the password saved, the next instance comes up VERIFIED with profile, directory and
        // identity, without running the probe again.
        repository().test(profile, SshCredentials("pw"), savePassword = true)
        val restored = repository().state.value
        assertEquals(listOf<Any?>(ConnectionPhase.VERIFIED, profile, "/home/me/GarmeTia", identity),
            listOf(restored.phase, restored.profile, restored.resolvedDirectory, restored.targetIdentity))
    }

    @Test
    fun failedTestReportsTheErrorAndDropsTheEarlierSuccess() {
        // Stores a verified success first, so the failure below must replace it.
        repository().test(profile, SshCredentials("pw"), savePassword = true)
        // The probe's IOException message is appended after the connection-failed prefix.
        val failed = repository { _, _ -> throw IOException("拒绝连接") }.apply { test(profile, SshCredentials("pw"), true) }.state.value
        assertEquals(ConnectionPhase.FAILED to "连接失败：拒绝连接", failed.phase to failed.message)
        // A later repository still has the profile but reports UNTESTED, so the failure erased the
        // earlier verified state instead of leaving it to be restored.
        assertEquals(ConnectionPhase.UNTESTED to "配置已保存 · 尚未验证，请测试连接", repository().state.value.let { it.phase to it.message })
    }

    @Test
    fun unknownHostAwaitsTrustWithTheRequest() {
        // Placeholder key and fingerprint; the state must carry this exact request so the screen
        // can show it for trust.
        val request = HostTrustRequest("nas.local:2222", "AAAA", "SHA256:abc")
        val state = repository { _, _ -> throw HostTrustRequired(request) }.apply { test(profile, SshCredentials("pw"), true) }.state.value
        assertEquals(ConnectionPhase.AWAITING_TRUST to request, state.phase to state.trust)
    }

    @Test
    fun secretStoreRoundTripsEncryptedValuesAndThrowsWithoutKeyStore() {
        // Both kinds of value are written here and read through new instances, proving they are
        // stored in preferences and not held in memory.
        val secrets = SecretStore(context)
        secrets.write("password", "口令 hunter2")
        secrets.writeBytes("key", byteArrayOf(0, -1, 42))
        assertEquals("口令 hunter2", SecretStore(context).read("password"))
        assertArrayEquals(byteArrayOf(0, -1, 42), SecretStore(context).readBytes("key"))
        // Reads the stored text straight from the preferences file named secrets, under the same
        // key the store used.
        val raw = context.getSharedPreferences("secrets", Context.MODE_PRIVATE).getString("password", null)!!
        // Neither the raw text nor its decoded bytes contain the plaintext. ISO-8859-1 maps every
        // byte to one character, so any bytes decode without error.
        assertFalse("hunter2" in raw || "hunter2" in String(Base64.decode(raw, Base64.NO_WRAP), Charsets.ISO_8859_1))
        secrets.remove("password")
        assertNull(secrets.read("password"))
        // Without the provider, writing must throw instead of storing a value that is not
        // encrypted. The finally block reinstalls it for the tests that follow.
        Security.removeProvider("AndroidKeyStore")
        try {
            assertThrows(Exception::class.java) { secrets.write("other", "x") }
        } finally { AndroidKeyStoreHost.install() }
    }

    /**
     * Applies one event and keeps only the resulting state, so events can be chained.
     */
    private fun BatchState.on(event: BatchEvent) = BatchStateMachine.transition(this, event).state
    /**
     * Defaults give 2 verified and 1 failed items and version 0. CREATED with these counts ends
     * with failures and a deletion decision.
     */
    private fun batch(transfer: BatchTransferPhase, deletion: DeletionPhase = DeletionPhase.NONE, lifecycle: BatchLifecycle = BatchLifecycle.ACTIVE,
                      verified: Int = 2, failed: Int = 1) = BatchState(transfer, deletion, lifecycle, verified, failed, 0)

    @Test
    fun batchStateMachineWalksTransferAndDeletion() {
        // Pause and resume between start and completion must not stop the run from completing.
        var state = batch(BatchTransferPhase.CREATED).on(BatchEvent.TransferStarted).on(BatchEvent.TransferPaused)
            .on(BatchEvent.TransferResumed).on(BatchEvent.TransferCompleted)
        // One failed item with two verified gives SUCCEEDED_WITH_FAILURES. Because some items were
        // verified, a deletion decision is required and the batch stays active.
        assertEquals(Triple(BatchTransferPhase.SUCCEEDED_WITH_FAILURES, DeletionPhase.DECISION_REQUIRED, BatchLifecycle.ACTIVE),
            Triple(state.transfer, state.deletion, state.lifecycle))
        // The request id from a passed backup check is kept on the state until the system
        // confirms.
        state = state.on(BatchEvent.DeletionNowSelected).on(BatchEvent.BackupCheckStarted).on(BatchEvent.BackupCheckPassed("req"))
        assertEquals(DeletionPhase.AWAITING_SYSTEM_CONFIRMATION to "req", state.deletion to state.deletionRequestId)
        // Accepting, reconciling and asking for the next batch leave deletion DEFERRED and the
        // batch closed. The request id is cleared, and the version reads 11 after the ten events
        // in this walk.
        state = state.on(BatchEvent.SystemDeletionAccepted).on(BatchEvent.DeletionReconciled(1, 1)).on(BatchEvent.NextBatchRequested)
        assertEquals(listOf<Any?>(DeletionPhase.DEFERRED, BatchLifecycle.CLOSED, null, 11L),
            listOf(state.deletion, state.lifecycle, state.deletionRequestId, state.stateVersion))
        // Nothing verified: no deletion decision, the batch closes at once.
        assertEquals(listOf(BatchTransferPhase.FAILED, BatchTransferPhase.SUCCEEDED),
            listOf(3, 0).map { batch(BatchTransferPhase.RUNNING, verified = 0, failed = it).on(BatchEvent.TransferCompleted) }
                .onEach { assertEquals(DeletionPhase.NONE to BatchLifecycle.CLOSED, it.deletion to it.lifecycle) }.map { it.transfer })
    }

    @Test
    fun batchStateMachineRefusesEventsOutOfTurn() {
        // Each pair is a state with an event not allowed from it. The event's text is the
        // assertion message, so a failure names the pair.
        listOf(
            batch(BatchTransferPhase.SUCCEEDED, DeletionPhase.COMPLETED, BatchLifecycle.CLOSED) to BatchEvent.TransferStarted,
            batch(BatchTransferPhase.SUCCEEDED_WITH_FAILURES, DeletionPhase.CHECKING_BACKUP) to BatchEvent.TransferStarted,
            batch(BatchTransferPhase.CREATED) to BatchEvent.TransferPaused,
            batch(BatchTransferPhase.CREATED) to BatchEvent.TransferCompleted,
            batch(BatchTransferPhase.SUCCEEDED, DeletionPhase.CHECKING_BACKUP) to BatchEvent.DeletionDeferred,
            batch(BatchTransferPhase.SUCCEEDED, DeletionPhase.DECISION_REQUIRED) to BatchEvent.BackupCheckPassed("req"),
            batch(BatchTransferPhase.SUCCEEDED, DeletionPhase.AWAITING_SYSTEM_CONFIRMATION) to BatchEvent.DeletionReconciled(1, 0),
            batch(BatchTransferPhase.SUCCEEDED, DeletionPhase.DECISION_REQUIRED) to BatchEvent.NextBatchRequested,
        ).forEach { (state, event) -> assertThrows("$event", IllegalStateException::class.java) { BatchStateMachine.transition(state, event) } }
        // A refused event leaves the stored batch as it was.
        val store = TransferStore(context)
        // A batch with one pending task, created only so there is a stored state to compare.
        val id = store.createBatch("target", listOf(TransferTask("t", "", "content://m/1", "a", "image", 1, null, 0, "/a", UploadStatus.PENDING, 0, null, 0, 0, null))).id
        val before = store.batchState(id)
        // Asking for the next batch while still CREATED is refused by the stored transition too.
        assertThrows(IllegalStateException::class.java) { store.transitionBatch(id, BatchEvent.NextBatchRequested) }
        // The stored state, version included, must equal the one read before the refused event.
        assertEquals(before, store.batchState(id))
    }

    @Test
    fun deleteCheckCollectsEachFailureAndCountsItsProgress() {
        // Three items. The check below passes a, fails b with a message and fails c without one.
        val items = listOf("a", "b", "c").map { VerifiedMedia(android.net.Uri.parse("content://m/$it"), it, "h", 1, "/$it", "target") }
        val progress = Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())
        val result = runBlocking {
            DeleteCheckPool().run(items, { media, _ ->
                when (media.name) { "b" -> throw IOException("远端大小不符"); "c" -> throw IllegalStateException() }
            }) { checked, total -> progress += checked to total }
        }
        // Sorted because the pool's order is not fixed. Each error is the name, a full-width colon
        // and the message; c has no message and gets the integrity-check text.
        assertEquals(listOf("b：远端大小不符", "c：完整性检查失败"), result.errors.sorted())
        // Progress counts every item, failed ones included, rising by one up to the total of 3.
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), progress)
        // All three count as checked, but any failure makes passed false.
        assertEquals(3 to false, result.checked to result.passed)
    }

    @Test
    fun transferScreenFollowsItsPriorityOrder() {
        // Baseline: configured, verified, idle, with nothing pending, selected or unfinished,
        // which maps to READY.
        val ready = TransferUiSnapshot(configured = true, verified = true, busy = false, awaitingDeletion = false, deletionChecking = false,
            unfinishedTaskCount = 0, hasCurrentResult = false, hasFailures = false, pendingDeletionCount = 0, deletedCount = 0, selectedCount = 0)
        // Most entries set their own destination's flag together with the flag of a later entry,
        // so the expected result shows the earlier destination outranks it. The snapshot's text is
        // the failure message.
        mapOf(
            ready to TransferUiDestination.READY,
            ready.copy(deletionChecking = true, busy = true) to TransferUiDestination.DELETION_CHECKING,
            ready.copy(busy = true, configured = false) to TransferUiDestination.RUNNING,
            ready.copy(configured = false, verified = false) to TransferUiDestination.UNCONFIGURED,
            ready.copy(verified = false, paused = true) to TransferUiDestination.NEEDS_VERIFICATION,
            ready.copy(paused = true, deletionDecisionPending = true) to TransferUiDestination.PAUSED,
            ready.copy(deletionDecisionPending = true, unfinishedTaskCount = 2) to TransferUiDestination.COMPLETION_DECISION,
            ready.copy(unfinishedTaskCount = 2, selectedCount = 5) to TransferUiDestination.RESUME,
            ready.copy(pendingDeletionCount = 3) to TransferUiDestination.DEFERRED,
            ready.copy(hasCurrentResult = true, selectedCount = 5) to TransferUiDestination.RESULT,
            ready.copy(selectedCount = 5) to TransferUiDestination.SELECTION,
        ).forEach { (snapshot, expected) -> assertEquals("$snapshot", expected, transferUiDestination(snapshot)) }
    }
}
