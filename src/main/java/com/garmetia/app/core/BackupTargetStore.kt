/*
 * Stores each batch's backup target as JSON in SecretStore and decides which target a batch must
 * resume with. Saving is write-once per batch: repeating an equal spec does nothing, and a
 * different spec throws. resolve prefers the stored snapshot, then SSH fields kept on the batch,
 * then the current selection if it matches the batch's targetIdentity.
 */
package com.garmetia.app.core

import android.content.Context
import com.garmetia.app.R
import org.json.JSONObject

class BackupTargetStore(private val context: Context) : BackupTargetSnapshots {
    private val secrets = SecretStore(context)

    override fun save(batchId: String, spec: BackupTargetSpec) {
        val current = read(batchId)
        if (current != null) {
            // This is data-class equality after a JSON round trip, so every field, including port
            // and pairedAt, must match.
            if (current != spec) throw IllegalStateException(context.getString(R.string.backup_target_immutable))
            return
        }
        val value = when (spec) {
            is BackupTargetSpec.Ssh -> JSONObject().put("type", "SSH")
                .put("host", spec.profile.host).put("port", spec.profile.port)
                .put("username", spec.profile.username).put("directory", spec.profile.directory)
            is BackupTargetSpec.Pc -> JSONObject().put("type", "PC_RECEIVER")
                .put("deviceId", spec.profile.deviceId).put("displayName", spec.profile.displayName)
                .put("address", spec.profile.address).put("port", spec.profile.port)
                .put("fingerprint", spec.profile.certificateFingerprint).put("pairedAt", spec.profile.pairedAt)
        }
        // The key prefix is shared with read, so both must change together.
        secrets.write("backup-target.$batchId", value.toString())
    }

    override fun resolve(batch: TransferBatch?, selected: BackupTargetSpec): BackupTargetSpec {
        if (batch == null) return selected
        read(batch.id)?.let { return it }
        // A batch with a host but no snapshot rebuilds its SSH profile; checkNotNull throws if
        // port, username or directory is null.
        if (batch.connectionHost != null) {
            return BackupTargetSpec.Ssh(
                ConnectionProfile(
                    batch.connectionHost,
                    checkNotNull(batch.connectionPort),
                    checkNotNull(batch.connectionUsername),
                    checkNotNull(batch.connectionDirectory)
                )
            )
        }
        val currentPc = selected as? BackupTargetSpec.Pc
        // If selected is not a PC target, the left side is null, which never equals the non-null
        // targetIdentity.
        if (currentPc?.profile?.deviceId == batch.targetIdentity) return selected
        if (selected is BackupTargetSpec.Ssh && '|' in batch.targetIdentity) return selected
        throw IllegalStateException(context.getString(R.string.backup_restore_target))
    }

    /**
     * Returns null when nothing was saved; an unknown type tag throws, and a missing key throws
     * JSONException.
     */
    fun read(batchId: String): BackupTargetSpec? {
        val value = secrets.read("backup-target.$batchId") ?: return null
        val json = JSONObject(value)
        return when (json.getString("type")) {
            "SSH" -> BackupTargetSpec.Ssh(
                ConnectionProfile(
                    json.getString("host"), json.getInt("port"),
                    json.getString("username"), json.getString("directory")
                )
            )
            "PC_RECEIVER" -> BackupTargetSpec.Pc(
                PcReceiverProfile(
                    json.getString("deviceId"), json.getString("displayName"),
                    json.getString("address"), json.getInt("port"),
                    json.getString("fingerprint"), json.getLong("pairedAt")
                )
            )
            else -> throw IllegalStateException(context.getString(R.string.backup_snapshot_invalid))
        }
    }
}
