/*
 * Backup destination contract, plus a check that a PC receiver's reply confirms publication.
 */
package com.garmetia.app.core

import android.content.Context
import com.garmetia.app.R
import java.io.Closeable
import java.io.InputStream
import org.json.JSONObject

interface BackupTarget : Closeable {
    val identity: String
    val baseDirectory: String
    fun prepareBatch(id: String, directory: String)
    fun checkpoint(task: TransferTask): BackupCheckpoint
    fun upload(task: TransferTask, input: InputStream, offset: Long, progress: (Long) -> Unit)
    fun verifyAndPublish(task: TransferTask)
    fun revalidate(record: VerifiedMedia, task: TransferTask?)
    /**
     * Checks the interrupt flag before and after the blocking publish, turning a stop request into
     * TransferPausedException; a stop requested during the call is seen only once it returns.
     */
    fun verifyAndPublish(task: TransferTask, interrupted: () -> Boolean) {
        if (interrupted()) throw TransferPausedException()
        verifyAndPublish(task)
        if (interrupted()) throw TransferPausedException()
    }
}

/**
 * A mismatched item_id or relative_path, or any status other than MATCH and PUBLISHED, throws; a
 * missing key throws JSONException.
 */
fun checkPcVerification(context: Context, response: JSONObject, itemId: String, path: String) {
    if (response.getString("item_id") != itemId || response.getString("relative_path") != path || response.getString("verification") != "MATCH" || response.getString("publication") != "PUBLISHED") {
        throw IllegalStateException(context.getString(R.string.backup_remote_invalid))
    }
}
