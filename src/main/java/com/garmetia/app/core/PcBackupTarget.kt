/*
 * Implements BackupTarget for a PC receiver by passing each step to PcReceiverTransferClient,
 * built from this context, a PcDeviceIdentityStore and the profile. For one task, prepareBatch
 * creates the batch and checkpoint registers the item and reads how many bytes the receiver holds.
 * upload then sends from that offset, and verifyAndPublish checks the result. revalidate rechecks
 * an already verified record through its stored task.
 */
package com.garmetia.app.core

import android.content.Context
import com.garmetia.app.R
import java.io.InputStream

internal class PcBackupTarget(
    private val context: Context,
    profile: PcReceiverProfile
) : BackupTarget {
    private val client = PcReceiverTransferClient(context, PcDeviceIdentityStore(context), profile)
    override val identity = profile.deviceId
    override val baseDirectory = ""

    override fun prepareBatch(id: String, directory: String) {
        // With an empty baseDirectory, the batch directory is sent without a leading slash.
        client.createBatch(id, directory.trimStart('/'))
    }

    override fun checkpoint(task: TransferTask): BackupCheckpoint {
        // The task must carry a source hash; without one, checkNotNull throws
        // IllegalStateException before anything is sent.
        client.createItem(
            task.batchId,
            task.id,
            task.uri,
            task.sourceSize,
            checkNotNull(task.sourceHash),
            task.remotePath)
        val status = client.itemStatus(task.id)
        // The status must name the same item, or the checkpoint is rejected.
        if (status.getString("item_id") != task.id) error(context.getString(R.string.backup_item_mismatch))
        val received = status.getLong("received_bytes")
        // Received bytes must lie in 0..sourceSize; for a 1000-byte file, a reply of 1200 is an
        // error.
        if (received !in 0..task.sourceSize) error(context.getString(R.string.backup_checkpoint_invalid))
        // The first value is true only when the receiver reports PUBLISHED.
        return BackupCheckpoint(status.getString("state") == "PUBLISHED", received)
    }

    override fun upload(task: TransferTask, input: InputStream, offset: Long, progress: (Long) -> Unit) {
        client.uploadItem(task.id, input, task.sourceSize, progress, offset)
    }

    override fun verifyAndPublish(task: TransferTask) = verifyAndPublish(task) { false }

    override fun verifyAndPublish(task: TransferTask, interrupted: () -> Boolean) {
        // The interrupt check runs before and after each network call, so a pause surfaces as
        // TransferPausedException between steps.
        if (interrupted()) throw TransferPausedException()
        val state = client.itemStatus(task.id).getString("state")
        if (interrupted()) throw TransferPausedException()
        // Items already published are revalidated rather than verified a second time.
        val result = if (state == "PUBLISHED") client.revalidateItem(task.id) else client.verifyItem(task.id)
        checkPcVerification(context, result, task.id, task.remotePath)
        if (interrupted()) throw TransferPausedException()
    }

    override fun revalidate(record: VerifiedMedia, task: TransferTask?) {
        val transfer = task ?: error(context.getString(R.string.backup_item_missing))
        // URI, size, hash and remote path must all match the stored record before the receiver is
        // asked again.
        if (transfer.uri != record.uri.toString() || transfer.sourceSize != record.size ||
            transfer.sourceHash != record.sha256 || transfer.remotePath != record.remotePath) {
            error(context.getString(R.string.backup_item_mismatch))
        }
        checkPcVerification(context, client.revalidateItem(transfer.id), transfer.id, record.remotePath)
    }

    override fun close() {}
}
