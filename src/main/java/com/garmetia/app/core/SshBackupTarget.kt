/*
 * Backs up each task over one SSH connection. upload writes to a ".part" file beside the
 * destination, and verifyAndPublish hashes the file on the remote side and moves it to its final
 * path only when the hash equals the task's source hash. checkpoint and verifyAndPublish both look
 * at the final path first, so a file that was already published is treated as done rather than
 * uploaded again.
 */
package com.garmetia.app.core

import android.content.Context
import com.garmetia.app.R
import java.io.InputStream

/**
 * One SSH session and SFTP channel; SFTP is not safe for concurrent uploads, so each worker opens its own.
 */
internal class SshBackupTarget(
    private val context: Context,
    profile: ConnectionProfile,
    credentials: SshCredentials
) : BackupTarget {
    /**
     * If connect throws, the half-opened target is closed before the error propagates, because a
     * failed constructor leaves the caller no object to close.
     */
    private val target = SshTarget(context).apply {
        try { connect(profile, credentials) } catch (error: Exception) { close(); throw error }
    }
    /**
     * identity and baseDirectory are read once, right after connecting, and stay fixed for this
     * object's lifetime.
     */
    override val identity = target.identity(profile)
    override val baseDirectory = target.resolvedDirectory

    override fun prepareBatch(id: String, directory: String) = target.ensureDirectory(directory)

    // Published when the final file exists; otherwise the offset is what the temporary file holds.
    override fun checkpoint(task: TransferTask): BackupCheckpoint =
        target.sizeOrNull(task.remotePath)?.let { BackupCheckpoint(true, it) }
            ?: BackupCheckpoint(false, target.sizeOrNull(temporary(task)) ?: 0L)

    override fun upload(task: TransferTask, input: InputStream, offset: Long, progress: (Long) -> Unit) =
        target.upload(input, temporary(task), offset, progress)

    override fun verifyAndPublish(task: TransferTask) = verifyAndPublish(task) { false }

    /**
     * Checking interrupted first lets a pause stop this step before any remote hashing starts.
     */
    override fun verifyAndPublish(task: TransferTask, interrupted: () -> Boolean) {
        if (interrupted()) throw TransferPausedException()
        // The final path is checked first, so a file published by an earlier run is re-hashed in
        // place instead of searched for as a ".part" file.
        val published = target.sizeOrNull(task.remotePath) != null
        val path = if (published) task.remotePath else temporary(task)
        // On a mismatch, nothing is moved and the ".part" file stays where it is.
        if (target.hash(path, interrupted) != task.sourceHash) error(context.getString(R.string.backup_remote_invalid))
        if (!published) target.publish(path, task.remotePath)
    }

    override fun revalidate(record: VerifiedMedia, task: TransferTask?) {
        // Only the final path is hashed, against the sha256 recorded when the media was verified.
        if (target.hash(record.remotePath) != record.sha256) error(context.getString(R.string.backup_remote_invalid))
    }

    override fun close() = target.close()

    /**
     * For example, "dir/IMG_1.jpg" uploads to "dir/IMG_1.jpg.part".
     */
    private fun temporary(task: TransferTask) = "${task.remotePath}.part"
}
