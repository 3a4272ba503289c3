/*
 * Tests TransferStore's task claiming, pausing and deletion audit against its database, and
 * UploadWorkerPool running a stored batch. Batches hold placeholder tasks of 1000 bytes. pool()
 * runs the worker pool to completion with an injected upload step and verifier. checkingBatch
 * brings a batch to the backup check with verified tasks and saved records, the state
 * prepareDeletion is called from. audit reads deletion_audit rows with SQL, so the tests see
 * exactly what was written.
 */
package com.garmetia.app.core

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TransferStore's claim, pause and deletion audit, and UploadWorkerPool running on it. */
@RunWith(RobolectricTestRunner::class)
class TransferStoreTest {
    private val store = TransferStore(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Random id, empty batch id, and URI, hash and remote path built from the name, so tasks are
     * told apart by name.
     */
    private fun task(name: String) = TransferTask(
        UUID.randomUUID().toString(), "", "content://media/external/images/media/$name", name, "image",
        1000, "hash-$name", 0, "/backup/$name", UploadStatus.PENDING, 0, null, 0, 0, null
    )

    /**
     * Stores the tasks under a new batch and returns its id.
     */
    private fun batch(vararg names: String) = store.createBatch("target", names.map(::task)).id

    private fun pool(batchId: String, stop: AtomicBoolean = AtomicBoolean(false), verify: suspend (TransferTask) -> Unit = {},
                     processor: suspend (TransferTask, (Long) -> Unit) -> Unit) = runBlocking {
        // Adapts the pool's callbacks to simpler test lambdas. shouldStop reads the flag, so a
        // test can ask for a stop mid-upload.
        UploadWorkerPool(store).run(batchId, { t, _, report -> processor(t, report) }, shouldStop = stop::get, verify = { t, _ -> verify(t) })
    }

    @Test
    fun claimTakesTasksInOrderWithLeaseAndStopsAtTheRetryLimit() {
        val id = batch("a", "b")
        // Claim at 1000 with a 500 ms lease: lease until 1500, attempt 1, owned by w1.
        val a = store.claimNext(id, "w1", now = 1_000, leaseMs = 500)!!
        assertEquals(listOf<Any?>("a", UploadStatus.CLAIMED, "w1", 1_500L, 1), listOf(a.name, a.status, a.workerId, a.leaseUntil, a.attempt))
        // Claims follow creation order. Once both are claimed, a third claim finds nothing.
        assertEquals("b", store.claimNext(id, "w2", 1_000, 500)!!.name)
        assertNull(store.claimNext(id, "w3", 1_000, 500))
        // Each RETRY followed by a claim raises the attempt, to 2 and then 3.
        repeat(2) {
            store.update(a.id, UploadStatus.RETRY)
            assertEquals(it + 2, store.claimNext(id, "w1", 2_000, 500)!!.attempt)
        }
        store.update(a.id, UploadStatus.RETRY)
        // After the third attempt fails, the task is no longer handed out.
        assertNull(store.claimNext(id, "w1", 3_000, 500))
    }

    @Test
    fun pauseKeepsPartSizeAndGivesBackTheAttempt() {
        val id = batch("a")
        val claimed = store.claimNext(id, "w1")!!
        // Pausing at 4096 bytes into the claimed task.
        store.pauseTask(claimed.id, 4096)
        val paused = store.tasks(id).single()
        // The task returns to RETRY with its offset. The attempt goes back to 0, and worker and
        // lease are cleared, so a pause does not use up a try.
        assertEquals(listOf<Any?>(UploadStatus.RETRY, 4096L, 0, null, 0L), listOf(paused.status, paused.partSize, paused.attempt, paused.workerId, paused.leaseUntil))
        // The next claim starts from the kept offset.
        assertEquals(4096L, store.claimNext(id, "w2")!!.partSize)
    }

    /** A batch whose tasks are verified and recorded, in the backup check, as TransferRuntime.checkDeletion leaves it. */
    private fun checkingBatch(vararg names: String): Pair<String, List<VerifiedMedia>> {
        val id = batch(*names)
        // Each task is marked verified at its full size, and a record of it is saved.
        val records = store.tasks(id).map {
            store.update(it.id, UploadStatus.VERIFIED, it.sourceSize)
            VerifiedMedia(Uri.parse(it.uri), it.name, it.sourceHash!!, it.sourceSize, it.remotePath, "target").also(store::saveRecord)
        }
        // Started, completed, deletion chosen, check started: the batch ends in CHECKING_BACKUP.
        listOf(BatchEvent.TransferStarted, BatchEvent.TransferCompleted, BatchEvent.DeletionNowSelected, BatchEvent.BackupCheckStarted)
            .forEach { store.transitionBatch(id, it) }
        return id to records
    }

    private fun audit(requestId: String): List<List<String?>> =
        store.readableDatabase.rawQuery("SELECT uri, confirmation, outcome FROM deletion_audit WHERE request_id=? ORDER BY uri", arrayOf(requestId))
            .use { c -> generateSequence { if (c.moveToNext()) listOf(c.getString(0).substringAfterLast('/'), c.getString(1), c.getString(2)) else null }.toList() }

    @Test
    fun deletionAuditRecordsRequestConfirmationAndOutcomes() {
        val (id, records) = checkingBatch("a", "b")
        // Records turn to deleting and the batch waits for system confirmation under req-1. Audit
        // rows start with no confirmation and no outcome.
        store.prepareDeletion(id, "req-1", records)
        assertEquals(listOf("deleting", "deleting"), store.loadRecords().map { it.phase })
        assertEquals(DeletionPhase.AWAITING_SYSTEM_CONFIRMATION to "req-1", store.batchState(id)!!.let { it.deletion to it.deletionRequestId })
        assertEquals(listOf(listOf("a", null, null), listOf("b", null, null)), audit("req-1"))
        // As OffloadModel.deletionFinished reports: a is gone, b is still on the phone.
        store.saveDeletionResults(listOf(records[0].copy(deleted = true), records[1]), "req-1", accepted = true)
        assertEquals(listOf(listOf("a", "accepted", "deleted"), listOf("b", "accepted", "still_present")), audit("req-1"))
        assertEquals(listOf(true, false), store.loadRecords().map { it.deleted })

        val (other, more) = checkingBatch("c")
        store.prepareDeletion(other, "req-2", more)
        // A failed launch marks only its own request's rows; req-1's rows keep accepted.
        store.failDeletionLaunch("req-2")
        assertEquals(listOf(listOf("c", "launch_failed", null)), audit("req-2"))
        assertEquals("accepted", audit("req-1")[0][1])
    }

    @Test
    fun prepareDeletionWithAForeignItemChangesNothing() {
        val (id, records) = checkingBatch("a", "b")
        val before = store.batchState(id)
        assertThrows(IllegalStateException::class.java) {
            // One record belongs to another target, so the whole preparation is refused.
            store.prepareDeletion(id, "req-1", listOf(records[0], records[1].copy(targetIdentity = "other")))
        }
        // Records, audit rows and batch state are all as before: nothing was partly applied.
        assertEquals(listOf("verified", "verified"), store.loadRecords().map { it.phase })
        assertEquals(emptyList<Any>(), audit("req-1"))
        assertEquals(before, store.batchState(id))
    }

    @Test
    fun poolRetriesAnOrdinaryFailureAndFailsAtTheThirdAttempt() {
        val id = batch("a")
        val attempts = Collections.synchronizedList(mutableListOf<Int>())
        // Every attempt fails, and the attempt numbers seen are collected.
        val result = pool(id) { t, _ -> attempts += t.attempt; throw IOException("连接断开") }
        assertEquals(listOf(1, 2, 3), attempts)
        val task = store.tasks(id).single()
        assertEquals(listOf<Any?>(UploadStatus.FAILED, "连接断开", 3), listOf(task.status, task.error, task.attempt))
        // No completions, one failure, and the error written as name, full-width colon and
        // message.
        assertEquals(UploadWorkerPool.PoolResult(0, 1, listOf("a：连接断开")), result)
    }

    @Test
    fun poolMarksSourceChangedOnUploadAndOnVerifyWithoutRetry() {
        val id = batch("a", "b")
        val calls = Collections.synchronizedList(mutableListOf<String>())
        // a fails in upload, and b uploads but fails in verify. Both end SOURCE_CHANGED.
        val result = pool(id, verify = { throw SourceChangedException("源文件已变化") }) { t, _ ->
            calls += t.name
            if (t.name == "a") throw SourceChangedException("源文件已变化")
        }
        // Each name is uploaded exactly once, so a source change is not retried.
        assertEquals(listOf("a", "b"), calls.sorted())
        assertEquals(listOf(UploadStatus.SOURCE_CHANGED, UploadStatus.SOURCE_CHANGED), store.tasks(id).map { it.status })
        assertEquals(2, result.failed)
    }

    @Test
    fun stopPausesAtTheLastReportedOffsetAndResumesFromIt() {
        val id = batch("a")
        val stop = AtomicBoolean(false)
        val verified = AtomicBoolean(false)
        // A worker already past its stop check may claim the paused task; like TransferRuntime.send it reports from the kept offset first.
        val result = pool(id, stop, { verified.set(true) }) { t, report ->
            if (t.partSize > 0) report(t.partSize)
            // Stop is set between the reports at 400 and 600. The task must end paused at 600, the
            // last offset reported, with the attempt given back. It must not end failed, and
            // verify must not run.
            report(400); stop.set(true); report(600); error("不应继续上传")
        }
        val paused = store.tasks(id).single()
        assertEquals(listOf<Any?>(UploadStatus.RETRY, 600L, 0), listOf(paused.status, paused.partSize, paused.attempt))
        assertEquals(0 to 0, result.completed to result.failed)
        assertEquals(false, verified.get())

        stop.set(false)
        val from = Collections.synchronizedList(mutableListOf<Long>())
        // The next run's upload sees the kept offset of 600. With no error it ends VERIFIED.
        pool(id, stop) { t, _ -> from += t.partSize }
        assertEquals(listOf(600L), from)
        assertEquals(UploadStatus.VERIFIED, store.tasks(id).single().status)
    }
}
