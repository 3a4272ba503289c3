/*
 * Persists transfer batches, their per-file upload tasks, verified remote-copy records and
 * deletion audit rows in one SQLite database, and keeps batch state consistent as uploads and
 * source deletions progress. createBatch writes a batch and its tasks together. Workers then lease
 * tasks with claimNext and report back with update or pauseTask, and recoverExpired returns stale
 * leases to RETRY. Batch state lives in three phase columns plus a legacy status column, which
 * transitionBatch and setBatchStatus keep in step under a state_version compare. Deletion runs
 * prepareDeletion, then saveDeletionResults or failDeletionLaunch, and reconcileBatchCompletion
 * closes batches whose tasks all have deleted records.
 */
package com.garmetia.app.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import java.util.UUID

class TransferStore(context: Context) : SQLiteOpenHelper(context, "transfer.db", null, 6), UploadTaskStore {
    override fun onCreate(db: SQLiteDatabase) {
        // Schema for a fresh install at version 6. It must carry every column that the onUpgrade
        // steps add, so that new and upgraded databases end up with the same batches columns.
        db.execSQL("""CREATE TABLE batches (
    id TEXT PRIMARY KEY, target_identity TEXT NOT NULL, created_at INTEGER NOT NULL,
    status TEXT NOT NULL, total_items INTEGER NOT NULL,
    mode TEXT NOT NULL, workers INTEGER NOT NULL, batch_size INTEGER NOT NULL DEFAULT 500,
    transfer_phase TEXT NOT NULL DEFAULT 'CREATED', deletion_phase TEXT NOT NULL DEFAULT 'NONE',
    lifecycle TEXT NOT NULL DEFAULT 'ACTIVE', state_version INTEGER NOT NULL DEFAULT 1,
    deletion_request_id TEXT,
    connection_host TEXT, connection_port INTEGER, connection_username TEXT,
    connection_directory TEXT, connection_uses_key INTEGER NOT NULL DEFAULT 0
)""")
        // UNIQUE(batch_id, uri) allows each source uri only once per batch, but the same uri can
        // appear again in later batches. The "newest rowid per uri" queries further down depend on
        // that.
        db.execSQL("""CREATE TABLE tasks (
    id TEXT PRIMARY KEY, batch_id TEXT NOT NULL, uri TEXT NOT NULL, name TEXT NOT NULL,
    kind TEXT NOT NULL, source_size INTEGER NOT NULL, source_hash TEXT,
    source_modified INTEGER NOT NULL, remote_path TEXT NOT NULL,
    status TEXT NOT NULL, part_size INTEGER NOT NULL DEFAULT 0,
    worker_id TEXT, lease_until INTEGER NOT NULL DEFAULT 0,
    attempt INTEGER NOT NULL DEFAULT 0, error TEXT,
    UNIQUE(batch_id, uri), FOREIGN KEY(batch_id) REFERENCES batches(id)
)""")
        // Covers the claimNext and recoverExpired filters, which select on batch_id and status,
        // and recoverExpired also on lease_until.
        db.execSQL("CREATE INDEX tasks_ready ON tasks(batch_id, status, lease_until)")
        // One row per uri and target, because of the composite primary key. saveRecord's REPLACE
        // therefore overwrites the earlier row for that pair instead of adding a second one.
        db.execSQL("""CREATE TABLE records (
    uri TEXT NOT NULL, name TEXT NOT NULL, sha256 TEXT NOT NULL, size INTEGER NOT NULL,
    remote_path TEXT NOT NULL, target_identity TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0,
    phase TEXT NOT NULL, error TEXT NOT NULL DEFAULT '', PRIMARY KEY(uri, target_identity)
)""")
        // Uses IF NOT EXISTS, so running it here and again in onOpen on the same database does no
        // harm.
        createDeletionAuditTable(db)
    }

    /**
     * The steps add up: a version 2 database runs all four blocks in order, a version 4 database
     * runs only the last two. A new step must go after these and check its own version, so that
     * old databases pass through every earlier step first.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE batches ADD COLUMN mode TEXT NOT NULL DEFAULT 'NEW'")
            db.execSQL("ALTER TABLE batches ADD COLUMN workers INTEGER NOT NULL DEFAULT 3")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE batches ADD COLUMN batch_size INTEGER NOT NULL DEFAULT 500")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE batches ADD COLUMN transfer_phase TEXT NOT NULL DEFAULT 'CREATED'")
            db.execSQL("ALTER TABLE batches ADD COLUMN deletion_phase TEXT NOT NULL DEFAULT 'NONE'")
            db.execSQL("ALTER TABLE batches ADD COLUMN lifecycle TEXT NOT NULL DEFAULT 'ACTIVE'")
            db.execSQL("ALTER TABLE batches ADD COLUMN state_version INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE batches ADD COLUMN deletion_request_id TEXT")
            // Splits the single legacy status into three state columns. For example,
            // 'DELETE_DEFERRED' becomes SUCCEEDED / DEFERRED / CLOSED and 'PARTIAL_FAILED' becomes
            // SUCCEEDED_WITH_FAILURES / DECISION_REQUIRED / ACTIVE, and 'FAILED' becomes
            // FAILED / NONE / CLOSED. Any status not listed falls to CREATED / NONE / CLOSED.
            db.execSQL("""UPDATE batches SET
                transfer_phase = CASE status
                    WHEN 'RUNNING' THEN 'RUNNING'
                    WHEN 'PAUSED' THEN 'PAUSED'
                    WHEN 'PARTIAL_FAILED' THEN 'SUCCEEDED_WITH_FAILURES'
                    WHEN 'WAITING_DELETE' THEN 'SUCCEEDED'
                    WHEN 'DELETE_DEFERRED' THEN 'SUCCEEDED'
                    WHEN 'COMPLETED' THEN 'SUCCEEDED'
                    WHEN 'FAILED' THEN 'FAILED'
                    ELSE 'CREATED' END,
                deletion_phase = CASE status
                    WHEN 'WAITING_DELETE' THEN 'DECISION_REQUIRED'
                    WHEN 'DELETE_DEFERRED' THEN 'DEFERRED'
                    WHEN 'COMPLETED' THEN 'COMPLETED'
                    WHEN 'PARTIAL_FAILED' THEN 'DECISION_REQUIRED'
                    ELSE 'NONE' END,
                lifecycle = CASE status
                    WHEN 'CREATED' THEN 'ACTIVE'
                    WHEN 'RUNNING' THEN 'ACTIVE'
                    WHEN 'PAUSED' THEN 'ACTIVE'
                    WHEN 'WAITING_DELETE' THEN 'ACTIVE'
                    WHEN 'PARTIAL_FAILED' THEN 'ACTIVE'
                ELSE 'CLOSED' END
            """)
            // This runs after the CASE mapping above and overrides it. Any batch with a task whose
            // record is still 'deleting' and not deleted becomes RECONCILING and ACTIVE, so an
            // interrupted deletion is resumed rather than left CLOSED.
            db.execSQL("""UPDATE batches SET
                transfer_phase = 'SUCCEEDED',
                deletion_phase = 'RECONCILING',
                lifecycle = 'ACTIVE',
                status = 'WAITING_DELETE'
                WHERE EXISTS (
                    SELECT 1 FROM tasks t JOIN records r
                    ON r.target_identity = batches.target_identity
                    AND r.remote_path = t.remote_path
                    WHERE t.batch_id = batches.id AND r.phase = 'deleting' AND r.deleted = 0
                )
            """)
        }
        // These connection columns are nullable, except the key flag, which defaults to 0. Batches
        // that existed before this step therefore have no stored connection.
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE batches ADD COLUMN connection_host TEXT")
            db.execSQL("ALTER TABLE batches ADD COLUMN connection_port INTEGER")
            db.execSQL("ALTER TABLE batches ADD COLUMN connection_username TEXT")
            db.execSQL("ALTER TABLE batches ADD COLUMN connection_directory TEXT")
            db.execSQL("ALTER TABLE batches ADD COLUMN connection_uses_key INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * The audit table is not created by any onUpgrade step. Creating it on every open is what
     * gives upgraded databases the table.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        createDeletionAuditTable(db)
    }

    /**
     * The index on (batch_id, requested_at) supports looking up audit rows per batch in time
     * order. The primary key lets one request hold each uri only once.
     */
    private fun createDeletionAuditTable(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS deletion_audit (
    request_id TEXT NOT NULL,
    batch_id TEXT NOT NULL,
    uri TEXT NOT NULL,
    requested_at INTEGER NOT NULL,
    confirmation TEXT,
    confirmed_at INTEGER,
    outcome TEXT,
    reconciled_at INTEGER,
    PRIMARY KEY(request_id, uri)
)""")
        db.execSQL("CREATE INDEX IF NOT EXISTS deletion_audit_batch ON deletion_audit(batch_id, requested_at)")
    }

    /**
     * Returns the batch as inserted. The id is a random UUID, and the batch starts at CREATED,
     * NONE and ACTIVE. When connection is null, connectionUsesKey is ignored and the stored flag
     * keeps its default of 0.
     */
    @Synchronized fun createBatch(
        targetIdentity: String,
        tasks: List<TransferTask>,
        mode: String = "NEW",
        workers: Int = 3,
        batchSize: Int = 500,
        connection: ConnectionProfile? = null,
        connectionUsesKey: Boolean = false
    ): TransferBatch {
        // Runs before the transaction opens, so if it throws, nothing has been written.
        validateBatchSize(tasks.size)
        val batch = TransferBatch(
            UUID.randomUUID().toString(), targetIdentity, System.currentTimeMillis(),
            BatchStatus.CREATED, tasks.size, mode, workers, batchSize,
            BatchTransferPhase.CREATED, DeletionPhase.NONE, BatchLifecycle.ACTIVE
        )
        // The batch row and all of its task rows commit together. If any insertOrThrow fails, for
        // example because two tasks share a uri and break UNIQUE(batch_id, uri), the finally block
        // ends the transaction without success and everything is rolled back.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.insertOrThrow("batches", null, ContentValues().apply {
                put("id", batch.id); put("target_identity", batch.targetIdentity); put("created_at", batch.createdAt)
                put("status", batch.status.name); put("total_items", batch.totalItems)
                put("mode", batch.mode); put("workers", batch.workers)
                put("batch_size", batch.batchSize)
                put("transfer_phase", batch.transferPhase.name)
                put("deletion_phase", batch.deletionPhase.name)
                put("lifecycle", batch.lifecycle.name)
                put("state_version", batch.stateVersion)
                if (connection != null) {
                    put("connection_host", connection.host)
                    put("connection_port", connection.port)
                    put("connection_username", connection.username)
                    put("connection_directory", connection.directory)
                    put("connection_uses_key", if (connectionUsesKey) 1 else 0)
                }
            })
            // Each task's own batchId is replaced with the new batch id. Whatever batchId the
            // caller put in is discarded.
            tasks.forEach { insertTask(it.copy(batchId = batch.id)) }
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
        return batch
    }

    /**
     * insertOrThrow raises an exception on a constraint failure instead of returning -1.
     * createBatch relies on that to roll back.
     */
    private fun insertTask(task: TransferTask) = writableDatabase.insertOrThrow("tasks", null, ContentValues().apply {
        put("id", task.id); put("batch_id", task.batchId); put("uri", task.uri); put("name", task.name)
        put("kind", task.kind); put("source_size", task.sourceSize); put("source_hash", task.sourceHash)
        put("source_modified", task.sourceModified); put("remote_path", task.remotePath)
        put("status", task.status.name); put("part_size", task.partSize)
        put("worker_id", task.workerId); put("lease_until", task.leaseUntil)
        put("attempt", task.attempt); put("error", task.error)
    })

    /**
     * Leases the oldest claimable task of the batch, in insertion order. Only PENDING or RETRY
     * tasks with attempt below 3 qualify. For example, a task at attempt 2 is claimed, becomes
     * attempt 3, and is never selected again unless pauseTask or prepareResume lowers its attempt.
     * Returns null when nothing qualifies.
     */
    @Synchronized override fun claimNext(batchId: String, workerId: String, now: Long, leaseMs: Long): TransferTask? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The early return still commits the read-only transaction, because
            // setTransactionSuccessful runs in the also block before the finally block ends the
            // transaction.
            val task = db.queryOne("""SELECT * FROM tasks WHERE batch_id=? AND
                (status IN ('PENDING','RETRY') AND attempt < 3)
                ORDER BY rowid LIMIT 1""", arrayOf(batchId)) ?: return null.also { db.setTransactionSuccessful() }
            // A worker holds the lease until now + leaseMs. For example, now 10_000 with leaseMs
            // 30_000 gives lease_until 40_000. After that time, recoverExpired can move the task
            // back to RETRY.
            val until = now + leaseMs
            // The WHERE repeats the status test, so the row is updated only if it is still
            // claimable. check(changed == 1) then throws, and the transaction rolls back, if the
            // row no longer matches.
            val changed = db.update("tasks", ContentValues().apply {
                put("status", UploadStatus.CLAIMED.name); put("worker_id", workerId)
                put("lease_until", until); put("attempt", task.attempt + 1)
            }, "id=? AND (status IN ('PENDING','RETRY') OR lease_until<?)", arrayOf(task.id, now.toString()))
            check(changed == 1); db.setTransactionSuccessful()
            return task.copy(status = UploadStatus.CLAIMED, workerId = workerId, leaseUntil = until, attempt = task.attempt + 1)
        } finally { db.endTransaction() }
    }

    /**
     * Overwrites status, part_size, error and lease_until together. worker_id and attempt stay as
     * claimNext set them. A null error clears the column.
     */
    @Synchronized override fun update(taskId: String, status: UploadStatus, partSize: Long, error: String?, leaseUntil: Long) {
        writableDatabase.update("tasks", ContentValues().apply {
            put("status", status.name); put("part_size", partSize); put("error", error); put("lease_until", leaseUntil)
        }, "id=?", arrayOf(taskId))
    }

    /**
     * Refreshes the stored source size, hash and modification time for one task.
     * reconcileTasksFromVerifiedRecords compares against these values.
     */
    @Synchronized fun updateSource(taskId: String, size: Long, hash: String, modified: Long) {
        writableDatabase.update("tasks", ContentValues().apply {
            put("source_size", size); put("source_hash", hash); put("source_modified", modified)
        }, "id=?", arrayOf(taskId))
    }

    /**
     * Returns the task to RETRY and gives back the attempt that claimNext counted. For example, a
     * task claimed at attempt 2 and paused goes back to 1, and MAX keeps 0 from going negative.
     * The lease and worker are cleared, so the next claimNext can take it at once.
     */
    @Synchronized override fun pauseTask(taskId: String, partSize: Long) {
        writableDatabase.execSQL(
            "UPDATE tasks SET status='RETRY', part_size=?, attempt=MAX(attempt-1,0), worker_id=NULL, lease_until=0, error=NULL WHERE id=?",
            arrayOf<Any>(partSize, taskId)
        )
    }

    /**
     * Sets the legacy status and derives the three phase columns from it. If the batch is missing
     * it returns silently. If another write changed state_version in between, the update matches
     * zero rows and nothing changes, with no error.
     */
    @Synchronized fun setBatchStatus(batchId: String, status: BatchStatus) {
        val current = batch(batchId) ?: return
        // The counts in the mapped state are zeros and are not written. Only the phases and the
        // version one above the current are used.
        val next = stateForLegacy(status).copy(stateVersion = current.stateVersion + 1)
        writableDatabase.update("batches", ContentValues().apply {
            put("status", status.name)
            put("transfer_phase", next.transfer.name)
            put("deletion_phase", next.deletion.name)
            put("lifecycle", next.lifecycle.name)
            put("state_version", next.stateVersion)
        }, "id=? AND state_version=?",
            arrayOf(batchId, current.stateVersion.toString()))
    }

    /**
     * Builds the state that BatchStateMachine receives. verified and failed come from task
     * statuses and are 0 when the batch has no tasks. The third count is the number of batch
     * records still verified and not deleted.
     */
    @Synchronized fun batchState(batchId: String): BatchState? = batch(batchId)?.let {
        BatchState(
            it.transferPhase, it.deletionPhase, it.lifecycle,
            progress(batchId)?.verified ?: 0,
            progress(batchId)?.failed ?: 0,
            batchRecords(batchId).count { r -> !r.deleted && r.phase == "verified" },
            it.stateVersion, it.deletionRequestId
        )
    }

    /**
     * Applies one event with an optimistic version check. The new state from BatchStateMachine is
     * written only if state_version still equals the value read here. Otherwise check throws, and
     * any enclosing transaction such as prepareDeletion's rolls back.
     */
    @Synchronized fun transitionBatch(batchId: String, event: BatchEvent): BatchTransition {
        val current = batchState(batchId) ?: error("批次不存在")
        val transition = BatchStateMachine.transition(current, event)
        // The legacy status column is rewritten from the new phases on every transition, so
        // readers of status stay consistent with the phase columns.
        val updated = writableDatabase.update("batches", ContentValues().apply {
            put("transfer_phase", transition.state.transfer.name)
            put("deletion_phase", transition.state.deletion.name)
            put("lifecycle", transition.state.lifecycle.name)
            put("state_version", transition.state.stateVersion)
            // A null request id is written as NULL explicitly, so a transition that ends a
            // deletion request clears the stored id.
            if (transition.state.deletionRequestId == null) putNull("deletion_request_id")
            else put("deletion_request_id", transition.state.deletionRequestId)
            put("status", legacyStatus(transition.state).name)
        }, "id=? AND state_version=?", arrayOf(batchId, current.stateVersion.toString()))
        check(updated == 1) { "批次状态已被其他操作更新，请重试" }
        return transition
    }

    /**
     * Returns the newest batches first, with task counts. The LEFT JOIN keeps batches that have no
     * tasks: they get one row of NULL task columns, every CASE takes its ELSE branch, and
     * verified, failed and pending are all 0.
     */
    @Synchronized fun summaries(limit: Int = 50): List<BatchSummary> {
        val result = mutableListOf<BatchSummary>()
        readableDatabase.rawQuery(
            """SELECT b.*, SUM(CASE WHEN t.status='VERIFIED' THEN 1 ELSE 0 END) verified,
    SUM(CASE WHEN t.status IN ('FAILED','SOURCE_CHANGED') THEN 1 ELSE 0 END) failed,
    SUM(CASE WHEN t.status NOT IN ('VERIFIED','FAILED','SOURCE_CHANGED') THEN 1 ELSE 0 END) pending
FROM batches b LEFT JOIN tasks t ON t.batch_id=b.id
GROUP BY b.id ORDER BY b.created_at DESC LIMIT ?""", arrayOf(limit.toString())
        ).use {
            // Every stored status and phase string must match an enum name, because valueOf throws
            // IllegalArgumentException on anything else.
            while (it.moveToNext()) result += BatchSummary(
                TransferBatch(
                    it.getString(it.getColumnIndexOrThrow("id")),
                    it.getString(it.getColumnIndexOrThrow("target_identity")),
                    it.getLong(it.getColumnIndexOrThrow("created_at")),
                    BatchStatus.valueOf(it.getString(it.getColumnIndexOrThrow("status"))),
                    it.getInt(it.getColumnIndexOrThrow("total_items")),
                    it.getString(it.getColumnIndexOrThrow("mode")),
                    it.getInt(it.getColumnIndexOrThrow("workers")),
                    it.getInt(it.getColumnIndexOrThrow("batch_size")),
                    BatchTransferPhase.valueOf(it.getString(it.getColumnIndexOrThrow("transfer_phase"))),
                    DeletionPhase.valueOf(it.getString(it.getColumnIndexOrThrow("deletion_phase"))),
                    BatchLifecycle.valueOf(it.getString(it.getColumnIndexOrThrow("lifecycle"))),
                    it.getLong(it.getColumnIndexOrThrow("state_version")),
                    it.getString(it.getColumnIndexOrThrow("deletion_request_id")),
                    it.getString(it.getColumnIndexOrThrow("connection_host")),
                    it.getColumnIndexOrThrow("connection_port").let { index ->
                        if (it.isNull(index)) null else it.getInt(index)
                    },
                    it.getString(it.getColumnIndexOrThrow("connection_username")),
                    it.getString(it.getColumnIndexOrThrow("connection_directory")),
                    it.getInt(it.getColumnIndexOrThrow("connection_uses_key")) != 0
                ),
                it.getInt(it.getColumnIndexOrThrow("verified")), it.getInt(it.getColumnIndexOrThrow("failed")),
                it.getInt(it.getColumnIndexOrThrow("pending"))
            )
        }
        return result
    }

    /**
     * Goes through summaries with no practical limit and filters in memory. It returns null when
     * no batch has the id.
     */
    @Synchronized fun batch(batchId: String) = summaries(Int.MAX_VALUE).firstOrNull { it.batch.id == batchId }?.batch
    /**
     * Returns null for a batch with no tasks. Transferred bytes add up part_size clamped to [0,
     * sourceSize]: a task with part_size 150 and sourceSize 100 counts 100, and part_size -5
     * counts 0. Pending is every task that is not VERIFIED, FAILED or SOURCE_CHANGED.
     */
    @Synchronized fun progress(batchId: String): BatchProgress? {
        val tasks = tasks(batchId)
        if (tasks.isEmpty()) return null
        return BatchProgress(
            tasks.size,
            tasks.count { it.status == UploadStatus.VERIFIED },
            tasks.count { it.status == UploadStatus.FAILED || it.status == UploadStatus.SOURCE_CHANGED },
            tasks.count { it.status !in listOf(UploadStatus.VERIFIED, UploadStatus.FAILED, UploadStatus.SOURCE_CHANGED) },
            tasks.sumOf { it.partSize.coerceIn(0, it.sourceSize) },
            tasks.sumOf { it.sourceSize }
        )
    }

    /** Requeues the given unverified tasks and marks their batches for resume. */
    @Synchronized fun prepareResume(tasks: List<TransferTask>, workers: Int) {
        // Everything runs in one transaction. If any listed task is missing or already VERIFIED,
        // check throws and no task or batch in the list is changed.
        val db = writableDatabase
        db.beginTransaction()
        try {
            tasks.forEach { task ->
                val changed = db.update("tasks", ContentValues().apply {
                    put("status", UploadStatus.PENDING.name)
                    // Resetting attempt to 0 gives each requeued task its full three claims in
                    // claimNext again.
                    put("attempt", 0)
                    putNull("worker_id")
                    put("lease_until", 0L)
                }, "id=? AND status != 'VERIFIED'", arrayOf(task.id))
                check(changed == 1)
            }
            // distinct means each batch row is updated once, however many of its tasks are in the
            // list.
            tasks.map { it.batchId }.distinct().forEach { batchId ->
                db.update("batches", ContentValues().apply {
                    put("mode", "RESUME")
                    put("workers", workers)
                }, "id=?", arrayOf(batchId))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    /**
     * Tasks come back in rowid order, which is the order createBatch inserted them. claimNext uses
     * the same order.
     */
    @Synchronized override fun tasks(batchId: String): List<TransferTask> = mutableListOf<TransferTask>().apply {
        writableDatabase.query("tasks", null, "batch_id=?", arrayOf(batchId), null, null, "rowid")
            .use { while (it.moveToNext()) add(it.task()) }
    }

    /**
     * Finds the newest task, by highest rowid, whose target, uri, remote path, size and hash all
     * match the record. It returns null when no task matches on all five.
     */
    @Synchronized fun taskForRecord(record: VerifiedMedia): TransferTask? = readableDatabase.rawQuery(
        """
        SELECT t.* FROM tasks t JOIN batches b ON b.id=t.batch_id
        WHERE b.target_identity=? AND t.uri=? AND t.remote_path=? AND t.source_size=? AND t.source_hash=?
        ORDER BY t.rowid DESC LIMIT 1
    """,
        arrayOf(record.targetIdentity, record.uri.toString(), record.remotePath, record.size.toString(), record.sha256)
    ).use { if (it.moveToFirst()) it.task() else null }

    /**
     * For one target, keeps only the newest task per uri across all batches and returns those not
     * VERIFIED, FAILED included. For example, if a uri failed in an earlier batch and was verified
     * in a later one, it is not returned. At most 500 rows are returned, oldest first.
     */
    @Synchronized fun incompleteTasks(targetIdentity: String): List<TransferTask> = mutableListOf<TransferTask>().apply {
        val db = readableDatabase
        db.rawQuery("""SELECT t.* FROM tasks t JOIN batches b ON b.id=t.batch_id
WHERE b.target_identity=? AND t.status NOT IN ('VERIFIED')
AND NOT EXISTS (
    SELECT 1 FROM tasks t2 JOIN batches b2 ON b2.id=t2.batch_id
    WHERE b2.target_identity=b.target_identity AND t2.uri=t.uri AND t2.rowid > t.rowid
)
ORDER BY t.rowid LIMIT 500""", arrayOf(targetIdentity)
        ).use { while (it.moveToNext()) add(it.task()) }
    }

    /**
     * Counts across all targets with the same newest-task-per-uri-and-target rule as
     * incompleteTasks, without its 500 row cap.
     */
    @Synchronized fun incompleteCount(): Int = readableDatabase.rawQuery(
        """SELECT COUNT(*) FROM tasks t JOIN batches b ON b.id=t.batch_id
            WHERE t.status != 'VERIFIED' AND NOT EXISTS (
                SELECT 1 FROM tasks n JOIN batches nb ON nb.id=n.batch_id
                WHERE n.uri=t.uri AND nb.target_identity=b.target_identity AND n.rowid>t.rowid)
        """, null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Number of unfinished tasks for one target. */
    @Synchronized fun incompleteCount(targetIdentity: String): Int = readableDatabase.rawQuery(
        """SELECT COUNT(*) FROM tasks t JOIN batches b ON b.id=t.batch_id
            WHERE b.target_identity=? AND t.status != 'VERIFIED' AND NOT EXISTS (
                SELECT 1 FROM tasks n JOIN batches nb ON nb.id=n.batch_id
                WHERE n.uri=t.uri AND nb.target_identity=b.target_identity AND n.rowid>t.rowid)
        """, arrayOf(targetIdentity)
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Links records to the batch through its tasks' remote paths and the batch's target. The
     * target column is NOT NULL, so an unknown batch, or a batch without tasks, yields an empty
     * list.
     */
    @Synchronized fun batchRecords(batchId: String): List<VerifiedMedia> {
        val remotePaths = tasks(batchId).map { it.remotePath }.toSet()
        val target = readableDatabase.rawQuery("SELECT target_identity FROM batches WHERE id=?", arrayOf(batchId))
            .use { if (it.moveToFirst()) it.getString(0) else null }
        return loadRecords().filter { it.targetIdentity == target && it.remotePath in remotePaths }
    }

    /** Verified tasks without record rows receive a placeholder record. */
    @Synchronized fun verifiedBatchCandidates(batchId: String): List<VerifiedMedia> {
        // Returns an empty list when the batch does not exist.
        val target = summaries(Int.MAX_VALUE).firstOrNull { it.batch.id == batchId }?.batch?.targetIdentity
            ?: return emptyList()
        // Records are keyed by remote path. A VERIFIED task that has a stored record reuses it,
        // and one without a record gets a new VerifiedMedia built from the task's uri, name, hash,
        // size and path.
        val existing = batchRecords(batchId).associateBy { it.remotePath }
        return tasks(batchId).filter { it.status == UploadStatus.VERIFIED && !it.sourceHash.isNullOrBlank() }.map { task ->
            existing[task.remotePath] ?: VerifiedMedia(
                Uri.parse(task.uri), task.name, task.sourceHash ?: "", task.sourceSize,
                task.remotePath, target
            )
        }
    }

    /**
     * Closes every batch, not only one, in which all tasks are VERIFIED and each task has a
     * deleted record at its remote path for the batch's target. For example, three verified tasks
     * with only two deleted records leave the batch open. The state_version bump makes any
     * transitionBatch that read the old version fail its check.
     */
    @Synchronized fun reconcileBatchCompletion() {
        writableDatabase.execSQL("""UPDATE batches SET
            status='COMPLETED', transfer_phase='SUCCEEDED', deletion_phase='COMPLETED',
            lifecycle='CLOSED', deletion_request_id=NULL, state_version=state_version + 1
            WHERE
            NOT EXISTS (SELECT 1 FROM tasks t WHERE t.batch_id=batches.id AND t.status!='VERIFIED')
            AND EXISTS (SELECT 1 FROM tasks t WHERE t.batch_id=batches.id)
            AND EXISTS (SELECT 1 FROM tasks t JOIN records r ON r.target_identity=batches.target_identity
                AND r.remote_path=t.remote_path AND r.deleted=1 WHERE t.batch_id=batches.id)
            AND NOT EXISTS (SELECT 1 FROM tasks t WHERE t.batch_id=batches.id AND NOT EXISTS
                (SELECT 1 FROM records r WHERE r.target_identity=batches.target_identity
                 AND r.remote_path=t.remote_path AND r.deleted=1))""")
    }

    /**
     * Marks each unverified task of the batch as VERIFIED when a verified record for the target
     * has the same uri, size and hash, then reconciles batch completion if any task changed.
     */
    @Synchronized fun reconcileTasksFromVerifiedRecords(batchId: String, targetIdentity: String): Int {
        // The uri match uses the records primary key together with target_identity, so the
        // remote_path subquery returns at most one row. The task takes the record's path.
        val stmt = writableDatabase.compileStatement(
            """UPDATE tasks SET status='VERIFIED', error=NULL, remote_path=(
    SELECT r.remote_path FROM records r
    WHERE r.uri=tasks.uri AND r.target_identity=? AND r.phase='verified'
)
WHERE batch_id=? AND status!='VERIFIED'
AND EXISTS (
    SELECT 1 FROM records r
    WHERE r.uri=tasks.uri AND r.target_identity=? AND r.phase='verified'
        AND r.size=tasks.source_size AND r.sha256=tasks.source_hash
)"""
        )
        // Bind indexes follow the order of the ? marks: target for the remote_path subquery, batch
        // id, then target for the EXISTS test.
        stmt.bindString(1, targetIdentity)
        stmt.bindString(2, batchId)
        stmt.bindString(3, targetIdentity)
        val updated = stmt.use { it.executeUpdateDelete() }
        // Completion is checked only when some task changed. The return value is the number of
        // tasks moved to VERIFIED.
        if (updated > 0) reconcileBatchCompletion()
        return updated
    }

    /**
     * Gives the same phase triple that the version 5 migration assigns to each legacy status, so
     * old-style status writes and migrated rows agree.
     */
    private fun stateForLegacy(status: BatchStatus) = when (status) {
        BatchStatus.CREATED -> BatchState(BatchTransferPhase.CREATED, DeletionPhase.NONE, BatchLifecycle.ACTIVE, 0, 0, 0)
        BatchStatus.RUNNING -> BatchState(BatchTransferPhase.RUNNING, DeletionPhase.NONE, BatchLifecycle.ACTIVE, 0, 0, 0)
        BatchStatus.PAUSED -> BatchState(BatchTransferPhase.PAUSED, DeletionPhase.NONE, BatchLifecycle.ACTIVE, 0, 0, 0)
        BatchStatus.WAITING_DELETE -> BatchState(BatchTransferPhase.SUCCEEDED, DeletionPhase.DECISION_REQUIRED, BatchLifecycle.ACTIVE, 0, 0, 0)
        BatchStatus.DELETE_DEFERRED -> BatchState(BatchTransferPhase.SUCCEEDED, DeletionPhase.DEFERRED, BatchLifecycle.CLOSED, 0, 0, 0)
        BatchStatus.COMPLETED -> BatchState(BatchTransferPhase.SUCCEEDED, DeletionPhase.COMPLETED, BatchLifecycle.CLOSED, 0, 0, 0)
        BatchStatus.PARTIAL_FAILED -> BatchState(BatchTransferPhase.SUCCEEDED_WITH_FAILURES, DeletionPhase.DECISION_REQUIRED, BatchLifecycle.ACTIVE, 0, 0, 0)
        BatchStatus.FAILED -> BatchState(BatchTransferPhase.FAILED, DeletionPhase.NONE, BatchLifecycle.CLOSED, 0, 0, 0)
    }

    /**
     * Order decides overlapping cases. RUNNING and PAUSED come first. A COMPLETED deletion wins
     * over SUCCEEDED_WITH_FAILURES, giving COMPLETED. SUCCEEDED with deletion NONE matches no
     * branch and falls to CREATED.
     */
    private fun legacyStatus(state: BatchState): BatchStatus = when {
        state.transfer == BatchTransferPhase.RUNNING -> BatchStatus.RUNNING
        state.transfer == BatchTransferPhase.PAUSED -> BatchStatus.PAUSED
        state.deletion == DeletionPhase.DEFERRED -> BatchStatus.DELETE_DEFERRED
        state.deletion == DeletionPhase.COMPLETED -> BatchStatus.COMPLETED
        state.transfer == BatchTransferPhase.SUCCEEDED_WITH_FAILURES -> BatchStatus.PARTIAL_FAILED
        state.deletion in setOf(
            DeletionPhase.DECISION_REQUIRED, DeletionPhase.CHECKING_BACKUP,
            DeletionPhase.AWAITING_SYSTEM_CONFIRMATION, DeletionPhase.RECONCILING,
            DeletionPhase.BLOCKED, DeletionPhase.CANCELLED
        ) -> BatchStatus.WAITING_DELETE
        state.transfer == BatchTransferPhase.FAILED -> BatchStatus.FAILED
        else -> BatchStatus.CREATED
    }

    /**
     * A uri is reserved if it has a live record (verified or deleting, not deleted) for the
     * target, or if its newest task for the target is neither SOURCE_CHANGED nor FAILED. For
     * example, a FAILED task later superseded by a PENDING one still reserves the uri, while a
     * newest FAILED task does not. UNION removes duplicates.
     */
    @Synchronized fun reservedMediaUris(targetIdentity: String): Set<String> = mutableSetOf<String>().apply {
        val db = readableDatabase
        db.rawQuery(
            """
            SELECT uri FROM records WHERE target_identity=? AND deleted=0 AND phase IN ('verified','deleting')
            UNION SELECT t.uri FROM tasks t JOIN batches b ON b.id=t.batch_id
            WHERE b.target_identity=? AND t.status NOT IN ('SOURCE_CHANGED','FAILED')
            AND NOT EXISTS (SELECT 1 FROM tasks n JOIN batches nb ON nb.id=n.batch_id
                WHERE nb.target_identity=b.target_identity AND n.uri=t.uri AND n.rowid>t.rowid)
        """,
            arrayOf(targetIdentity, targetIdentity)
        ).use { while (it.moveToNext()) add(it.getString(0)) }
    }
    /**
     * Moves CLAIMED or UPLOADING tasks whose lease ended before now back to RETRY and clears the
     * worker. attempt is kept, so these tasks still count toward claimNext's limit of three.
     */
    @Synchronized fun recoverExpired(batchId: String, now: Long = System.currentTimeMillis()) {
        writableDatabase.update("tasks", ContentValues().apply { put("status", "RETRY"); putNull("worker_id"); put("lease_until", 0L) },
            "batch_id=? AND status IN ('CLAIMED','UPLOADING') AND lease_until<?", arrayOf(batchId, now.toString()))
    }

    /**
     * Loads every record for every target, in insertion order. batchRecords filters this full list
     * in memory.
     */
    @Synchronized fun loadRecords(): List<VerifiedMedia> = mutableListOf<VerifiedMedia>().apply {
        readableDatabase.query("records", null, null, null, null, null, "rowid").use {
            while (it.moveToNext()) add(VerifiedMedia(
                Uri.parse(it.getString(it.getColumnIndexOrThrow("uri"))), it.getString(it.getColumnIndexOrThrow("name")),
                it.getString(it.getColumnIndexOrThrow("sha256")), it.getLong(it.getColumnIndexOrThrow("size")),
                it.getString(it.getColumnIndexOrThrow("remote_path")), it.getString(it.getColumnIndexOrThrow("target_identity")),
                it.getInt(it.getColumnIndexOrThrow("deleted")) != 0, it.getString(it.getColumnIndexOrThrow("phase")),
                it.getString(it.getColumnIndexOrThrow("error"))
            ))
        }
    }

    /**
     * REPLACE overwrites the row with the same uri and target. insertWithOnConflict returns -1 on
     * failure, and check turns that into an exception, which rolls back any enclosing transaction.
     */
    @Synchronized fun saveRecord(item: VerifiedMedia) {
        val inserted = writableDatabase.insertWithOnConflict("records", null, ContentValues().apply {
            put("uri", item.uri.toString()); put("name", item.name); put("sha256", item.sha256); put("size", item.size)
            put("remote_path", item.remotePath); put("target_identity", item.targetIdentity)
            put("deleted", if (item.deleted) 1 else 0); put("phase", item.phase); put("error", item.error)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        check(inserted != -1L) { "无法保存验证记录" }
    }

    /**
     * Saves all items or none. A failing saveRecord throws before setTransactionSuccessful is
     * reached.
     */
    @Synchronized fun saveRecords(items: List<VerifiedMedia>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            items.forEach(::saveRecord)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Marks the items as deleting, opens their audit rows and advances the batch state in one transaction. */
    @Synchronized fun prepareDeletion(batchId: String, requestId: String, items: List<VerifiedMedia>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The checks run inside the transaction, so an empty list, a missing batch, or an item
            // that is not a verified, undeleted record of the batch's target throws before
            // anything commits.
            require(items.isNotEmpty())
            val target = checkNotNull(batch(batchId)).targetIdentity
            items.forEach { item ->
                check(item.targetIdentity == target && !item.deleted && item.phase == "verified")
                saveRecord(item.copy(phase = "deleting"))
            }
            // The nested transaction opened by beginDeletionAudit joins this one. Its rows commit
            // only if the outer transaction succeeds.
            beginDeletionAudit(batchId, requestId, items.map { it.uri.toString() })
            // If the version check inside transitionBatch fails, it throws, and the phase changes
            // to deleting and the audit rows written above roll back with it.
            transitionBatch(batchId, BatchEvent.BackupCheckPassed(requestId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Saves the post-deletion records, closes the audit for the request when an id is given, and
     * re-checks batch completion, all in one transaction. Each item's outcome is "deleted" when
     * its deleted flag is set and "still_present" otherwise.
     */
    @Synchronized fun saveDeletionResults(items: List<VerifiedMedia>, requestId: String?, accepted: Boolean) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            items.forEach(::saveRecord)
            requestId?.let { id ->
                finishDeletionAudit(id, accepted, items.associate { it.uri.toString() to if (it.deleted) "deleted" else "still_present" })
            }
            reconcileBatchCompletion()
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Opens one audit row per uri with no confirmation or outcome yet. CONFLICT_IGNORE keeps the
     * first row, and its requested_at, when the same request and uri are inserted again.
     */
    @Synchronized fun beginDeletionAudit(batchId: String, requestId: String, uris: List<String>, now: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            uris.forEach { uri ->
                db.insertWithOnConflict("deletion_audit", null, ContentValues().apply {
                    put("request_id", requestId); put("batch_id", batchId); put("uri", uri); put("requested_at", now)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * The confirmation is set on every row of the request. Outcomes are written only for uris
     * present in the map, so other rows of the request keep a null outcome.
     */
    @Synchronized fun finishDeletionAudit(requestId: String, accepted: Boolean, outcomes: Map<String, String>, now: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL(
                "UPDATE deletion_audit SET confirmation=?, confirmed_at=? WHERE request_id=?",
                arrayOf<Any>(if (accepted) "accepted" else "cancelled", now, requestId)
            )
            outcomes.forEach { (uri, outcome) ->
                db.execSQL(
                    "UPDATE deletion_audit SET outcome=?, reconciled_at=? WHERE request_id=? AND uri=?",
                    arrayOf<Any>(outcome, now, requestId, uri)
                )
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Marks all audit rows of the request as launch_failed. outcome and reconciled_at stay null.
     */
    @Synchronized fun failDeletionLaunch(requestId: String, now: Long = System.currentTimeMillis()) {
        writableDatabase.execSQL(
            "UPDATE deletion_audit SET confirmation='launch_failed', confirmed_at=? WHERE request_id=?",
            arrayOf<Any>(now, requestId)
        )
    }

    /**
     * Removes the one record that the primary key of uri and target identifies. Nothing happens if
     * no such row exists.
     */
    @Synchronized fun deleteRecord(uri: String, targetIdentity: String) {
        writableDatabase.delete("records", "uri=? AND target_identity=?", arrayOf(uri, targetIdentity))
    }

    /**
     * Returns the first row as a task, or null when the query returns no rows.
     */
    private fun SQLiteDatabase.queryOne(sql: String, args: Array<String>) =
        rawQuery(sql, args).use { if (it.moveToFirst()) it.task() else null }

    /**
     * Reads each column by name, so the query must return every tasks column, as SELECT * and t.*
     * do. A status string that is not an UploadStatus name throws.
     */
    private fun Cursor.task() = TransferTask(
        getString(getColumnIndexOrThrow("id")), getString(getColumnIndexOrThrow("batch_id")),
        getString(getColumnIndexOrThrow("uri")), getString(getColumnIndexOrThrow("name")),
        getString(getColumnIndexOrThrow("kind")), getLong(getColumnIndexOrThrow("source_size")),
        getString(getColumnIndexOrThrow("source_hash")), getLong(getColumnIndexOrThrow("source_modified")),
        getString(getColumnIndexOrThrow("remote_path")), UploadStatus.valueOf(getString(getColumnIndexOrThrow("status"))),
        getLong(getColumnIndexOrThrow("part_size")), getString(getColumnIndexOrThrow("worker_id")),
        getLong(getColumnIndexOrThrow("lease_until")), getInt(getColumnIndexOrThrow("attempt")),
        getString(getColumnIndexOrThrow("error"))
    )
}
