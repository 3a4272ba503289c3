/*
 * Runs backup transfers and pre-deletion checks against backup targets and publishes their
 * progress through one StateFlow. submit queues requests, and each executePending call removes at
 * most one of them. execute creates or resumes a batch, uploads its tasks through UploadWorkerPool
 * with one opened target per worker, then moves the batch to paused, completed or failed.
 * checkDeletion re-hashes each verified record on the target and, if all pass, hands out the URIs
 * once through claimDeletionConfirmation. pause only sets a flag, which the pool and verification
 * poll.
 */
package com.garmetia.app.core

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import com.garmetia.app.R
import java.io.Closeable
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs queued transfer and deletion-check requests one at a time and publishes their progress in state.
 */
class TransferRuntime(private val context: Context, private val repository: TransferRepository) {
    private val store = repository.store
    private val library = MediaLibrary(context)
    /**
     * Each worker gets its own target from this factory; see Targets.
     */
    private val factory: BackupTargetFactory = DefaultBackupTargetFactory(context)
    /**
     * createBatch saves the target spec here under the new batch id.
     */
    private val snapshots = BackupTargetStore(context)
    /**
     * The queue is concurrent, so submit, hasPending and executePending may run on different
     * threads.
     */
    private val queue = ConcurrentLinkedQueue<TransferRequest>()
    private val mutableState = MutableStateFlow(TransferRunState())
    val state: StateFlow<TransferRunState> = mutableState.asStateFlow()
    /**
     * pause sets this on the caller's thread, while IO workers read it through shouldStop and
     * verify, so writes must be visible across threads.
     */
    @Volatile private var pauseRequested = false

    fun submit(request: TransferRequest) { queue.add(request) }

    fun hasPending() = queue.isNotEmpty()

    suspend fun executePending() {
        // An empty queue makes poll return null, and nothing runs.
        queue.poll()?.let { executePending(it, this) }
    }

    fun pause() {
        // With nothing running, this only changes the message, because execute clears the flag
        // when it starts.
        pauseRequested = true
        mutableState.update { it.copy(pauseRequested = true, message = text(R.string.backup_pausing)) }
    }

    fun startFailed(message: String) {
        // Drops all queued requests and replaces the whole state, which clears any batch id,
        // errors and pending deletion handoff.
        queue.clear()
        mutableState.value = TransferRunState(message = message)
    }

    /** Hands the URIs of a ready deletion out once; a second claim or another id gets none. */
    fun claimDeletionConfirmation(readyId: String): List<Uri> {
        // getAndUpdate is atomic, so when two callers claim the same id only one sees it in
        // previous and gets the URIs; the other gets an empty list.
        val previous = mutableState.getAndUpdate {
            if (it.deletionReadyId == readyId) it.copy(deletionReadyId = null, deletionUris = emptyList()) else it
        }
        return if (previous.deletionReadyId == readyId) previous.deletionUris else emptyList()
    }

    suspend fun execute(request: TransferRequest) = withContext(Dispatchers.IO) {
        // A pause left over from an earlier run must not stop this one.
        pauseRequested = false
        // The state is replaced wholesale, which clears errors, trust requests and deletion URIs
        // from earlier runs.
        mutableState.value = TransferRunState(
            running = true, message = text(R.string.backup_starting), batchId = request.batchId, phase = TransferPhase.PREPARING
        )
        // This is set only after the batch has been started, and the failure handler below uses
        // it.
        var runningBatch: String? = null
        // use closes every worker's target, including after a failure or cancellation.
        Targets(request).use { targets ->
            try {
                // The first get opens and connects the main target, so a login or trust failure
                // lands in the catch below with its trust request.
                val target = targets["main"]
                val batchId = if (request.resume) resumeBatch(request, target) else createBatch(request, target)
                // A batch left RUNNING by a killed process carries on without a new transition.
                val phase = store.batchState(batchId)?.transfer
                if (phase != BatchTransferPhase.RUNNING) {
                    store.transitionBatch(batchId, if (phase == BatchTransferPhase.PAUSED) BatchEvent.TransferResumed else BatchEvent.TransferStarted)
                }
                runningBatch = batchId
                val result = upload(request, batchId, target.identity, targets)
                val progress = checkNotNull(store.progress(batchId))
                // A pause that arrives after the last task has finished still counts as completed.
                val paused = pauseRequested && progress.unfinished > 0
                store.transitionBatch(batchId, if (paused) BatchEvent.TransferPaused else BatchEvent.TransferCompleted)
                mutableState.update {
                    it.copy(
                        message = if (paused) text(R.string.backup_transfer_paused)
                        else text(R.string.backup_transfer_finished, progress.verified, progress.failed),
                        errors = result.errors,
                        phase = if (paused) TransferPhase.IDLE else TransferPhase.FINISHED
                    )
                }
            } catch (error: CancellationException) {
                mutableState.update { it.copy(message = text(R.string.backup_interrupted)) }
                throw error
            } catch (error: Exception) {
                val message = error.message ?: text(R.string.backup_unknown_error)
                // A new batch that failed before it ran (its target could not prepare it) is marked failed too.
                (runningBatch ?: state.value.batchId.takeUnless { request.resume })?.let { id ->
                    runCatching { store.transitionBatch(id, BatchEvent.TransferFailed(message)) }
                }
                // A HostTrustRequired failure puts its request into state so the user can decide
                // whether to trust the host.
                mutableState.update {
                    it.copy(message = message, errors = listOf(message), trustRequest = (error as? HostTrustRequired)?.request, phase = TransferPhase.IDLE)
                }
            } finally {
                pauseRequested = false
                // speed and eta are cleared so no stale rate is shown after the run.
                mutableState.update { it.copy(running = false, pauseRequested = false, speed = 0, eta = null) }
            }
        }
    }

    suspend fun checkDeletion(request: TransferRequest) = withContext(Dispatchers.IO) {
        mutableState.value = TransferRunState(
            running = true, message = text(R.string.backup_delete_reading), deletionChecking = true,
            batchId = request.batchId, phase = TransferPhase.DELETION_CHECKING
        )
        Targets(request).use { targets ->
            try {
                // A null batchId throws here and is reported through the catch below.
                val batchId = checkNotNull(request.batchId)
                // Connecting first lets a trust or login failure stop the whole check.
                checkIdentity(batchId, targets["main"])
                store.transitionBatch(batchId, BatchEvent.BackupCheckStarted)
                // Only media that is verified and not yet deleted is rechecked.
                val records = store.batchRecords(batchId).filter { !it.deleted && it.phase == "verified" }
                // With no candidates, this throws, and the catch shows the message and records the
                // check as blocked.
                check(records.isNotEmpty()) { text(R.string.backup_no_delete_candidates) }
                // Progress is checked over total; for example, 3 of 12 gives 0.25.
                val result = DeleteCheckPool().run(records, { record, worker ->
                    targets[worker].revalidate(record, store.taskForRecord(record))
                }) { checked, total ->
                    mutableState.update { it.copy(progress = checked.toFloat() / total, message = text(R.string.backup_delete_progress, checked, total)) }
                }
                if (result.passed) {
                    // A fresh id ties the later claimDeletionConfirmation to this check, so a
                    // stale id gets nothing.
                    val requestId = UUID.randomUUID().toString()
                    // The deletion is recorded before the URIs are published in state.
                    repository.prepareDeletion(batchId, requestId, records)
                    mutableState.update {
                        it.copy(
                            message = text(R.string.backup_delete_ready, records.size), deletionReadyId = requestId,
                            deletionUris = records.map(VerifiedMedia::uri), deletionBatchId = batchId, phase = TransferPhase.FINISHED
                        )
                    }
                } else {
                    store.transitionBatch(batchId, BatchEvent.BackupCheckBlocked(result.errors))
                    mutableState.update { it.copy(message = text(R.string.backup_delete_blocked, result.errors.size), errors = result.errors) }
                }
            } catch (error: CancellationException) {
                mutableState.update { it.copy(message = text(R.string.backup_interrupted)) }
                throw error
            } catch (error: Exception) {
                val message = error.message ?: text(R.string.backup_unknown_error)
                // Leaves the checking phase so the deletion can be chosen again.
                request.batchId?.let { id -> runCatching { store.transitionBatch(id, BatchEvent.BackupCheckBlocked(listOf(message))) } }
                mutableState.update { it.copy(message = message, errors = listOf(message), trustRequest = (error as? HostTrustRequired)?.request) }
            } finally {
                mutableState.update { it.copy(running = false, deletionChecking = false) }
            }
        }
    }

    private fun createBatch(request: TransferRequest, target: BackupTarget): String {
        // The upload directory is built from the target's base directory, the device model and
        // today's local date as an ISO string.
        val directory = uploadDirectory(target.baseDirectory, Build.MODEL, LocalDate.now().toString())
        // Items are digested one at a time, and each step updates the message with its position,
        // for example "3 of 10". These size and hash values are the baseline that send compares
        // against later.
        val tasks = request.items.mapIndexed { index, item ->
            mutableState.update { it.copy(message = text(R.string.backup_recording_source, index + 1, request.items.size)) }
            val (size, hash) = library.digest(item.uri)
            TransferTask(
                UUID.randomUUID().toString(), "", item.uri.toString(), item.name, item.kind.name, size, hash, item.date,
                "$directory/${item.name}", UploadStatus.PENDING, 0, null, 0, 0, null
            )
        }
        // Only an SSH target stores its connection profile, and the last argument records whether
        // a private key was supplied.
        val batch = store.createBatch(
            target.identity, tasks, "NEW", request.workers, request.batchSize,
            (request.target as? BackupTargetSpec.Ssh)?.profile, request.credentials.privateKey != null
        )
        snapshots.save(batch.id, request.target)
        // The id goes into state before prepareBatch, so if prepareBatch fails, the catch in
        // execute can still mark this new batch as failed.
        mutableState.update { it.copy(batchId = batch.id) }
        target.prepareBatch(batch.id, directory)
        return batch.id
    }

    private fun resumeBatch(request: TransferRequest, target: BackupTarget): String {
        val batchId = checkNotNull(request.batchId)
        checkIdentity(batchId, target)
        // Only unfinished tasks are retried; if all are verified, check throws with a message.
        val tasks = store.tasks(batchId).filter { it.status != UploadStatus.VERIFIED }
        check(tasks.isNotEmpty()) { text(R.string.backup_no_resume_items) }
        // The directory comes from the first unfinished task's path; for example,
        // "base/dir/IMG.jpg" gives "base/dir".
        target.prepareBatch(batchId, tasks.first().remotePath.substringBeforeLast('/'))
        mutableState.update { it.copy(message = text(R.string.backup_resuming)) }
        store.prepareResume(tasks, request.workers)
        return batchId
    }

    /**
     * A batch that does not exist also fails the check, because null never equals the identity.
     */
    private fun checkIdentity(batchId: String, target: BackupTarget) =
        check(store.batch(batchId)?.targetIdentity == target.identity) { text(R.string.backup_identity_mismatch) }

    private suspend fun upload(request: TransferRequest, batchId: String, identity: String, targets: Targets): UploadWorkerPool.PoolResult {
        val tasks = store.tasks(batchId)
        // Verified tasks count at full size and the others at partSize, so progress starts where
        // the earlier run stopped.
        val sent = ConcurrentHashMap(tasks.associate { it.id to if (it.status == UploadStatus.VERIFIED) it.sourceSize else it.partSize })
        val total = tasks.sumOf { it.sourceSize }
        val initial = sent.values.sum()
        val startedAt = System.nanoTime()
        fun counts() = store.progress(batchId)?.let { p ->
            mutableState.update {
                it.copy(totalItems = p.total, completedItems = p.verified, failedItems = p.failed, message = text(R.string.backup_transferring, p.verified, p.total))
            }
        }
        mutableState.update {
            // coerceAtLeast(1) avoids division by zero when the batch totals zero bytes.
            it.copy(batchId = batchId, phase = TransferPhase.TRANSFERRING, totalBytes = total, sentBytes = initial, progress = initial.toFloat() / total.coerceAtLeast(1))
        }
        counts()
        return UploadWorkerPool(store, UploadPoolConfig(request.workers)).run(
            batchId,
            processor = { task, worker, report -> send(task, targets[worker], report) },
            onProgress = { task, bytes ->
                sent[task.id] = bytes
                val now = sent.values.sum()
                val speed = ((now - initial) * 1e9 / (System.nanoTime() - startedAt).coerceAtLeast(1)).toLong().coerceAtLeast(0)
                mutableState.update {
                    // Speed counts only bytes sent during this run, so resumed bytes do not
                    // inflate it. For example, 50,000,000 bytes in 10 s gives 5,000,000 B/s, and
                    // with 100,000,000 bytes left the eta is 20 s. A speed of 0 leaves eta null.
                    it.copy(sentBytes = now, speed = speed, eta = if (speed > 0) (total - now) / speed else null, progress = now.toFloat() / total.coerceAtLeast(1))
                }
            },
            shouldStop = { pauseRequested },
            verify = { task, worker ->
                targets[worker].verifyAndPublish(task) { pauseRequested }
                repository.save(VerifiedMedia(Uri.parse(task.uri), task.name, checkNotNull(task.sourceHash), task.sourceSize, task.remotePath, identity))
            },
            onStateChanged = { counts() }
        )
    }

    // Checks the source, asks the target where the task stands and uploads the rest from there.
    private fun send(task: TransferTask, target: BackupTarget, report: (Long) -> Unit) {
        val uri = Uri.parse(task.uri)
        val (size, hash) = library.digest(uri)
        // The source is hashed again on every attempt, so a file edited after the batch was
        // created is refused rather than uploaded.
        if (!sourceVersionMatches(task, size, hash)) throw SourceChangedException(text(R.string.backup_source_changed))
        val checkpoint = target.checkpoint(task)
        // When the file is already published, the whole size is reported as sent and nothing is
        // uploaded.
        if (checkpoint.published) return report(task.sourceSize)
        val offset = validResumeOffset(checkpoint.offset, task.sourceSize)
        // A null descriptor becomes an error carrying the unreadable-source message.
        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: error(text(R.string.backup_source_unreadable))
        // The same offset positions the local stream and tells the target where to continue, which
        // keeps both sides aligned.
        ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
            input.channel.position(offset)
            target.upload(task, input, offset, report)
        }
    }

    private fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** One opened target per worker, since an SFTP channel cannot carry several transfers at once. */
    private inner class Targets(private val request: TransferRequest) : Closeable {
        private val opened = ConcurrentHashMap<String, BackupTarget>()
        // The first call for a worker name opens a new target; later calls reuse it.
        operator fun get(worker: String): BackupTarget = opened.getOrPut(worker) { factory.open(request.target, request.credentials) }
        // Each close runs inside runCatching, so one failing close does not stop the others.
        override fun close() = opened.values.forEach { runCatching { it.close() } }
    }
}
