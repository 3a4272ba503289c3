/*
 * Queries the external MediaStore image and video collections through the context's content
 * resolver. summary totals every row, oldest merges date-ordered pages from both collections, and
 * digest streams one item into SHA-256. The methods share only the context, so they can be called
 * in any order.
 */
package com.garmetia.app.core

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.security.MessageDigest

class MediaLibrary(private val context: Context) {
    fun summary(): MediaSummary {
        var count = 0; var bytes = 0L
        val collections = listOf(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL))
        // Negative sizes count as zero bytes; a null cursor leaves that collection out of both
        // totals.
        for (collection in collections) context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)?.use { c -> while (c.moveToNext()) { count++; bytes += c.getLong(0).coerceAtLeast(0) } }
        return MediaSummary(count, bytes)
    }

    /**
     * Reads up to limit rows per collection, then merges and keeps limit overall, so limit 3 with
     * both kinds reads up to six rows.
     */
    fun oldest(limit: Int, kind: MediaKind? = null, excludedUris: Set<String> = emptySet(), newestFirst: Boolean = false): List<LocalMedia> {
        val result = mutableListOf<LocalMedia>()
        val collections = listOf(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) to MediaKind.PHOTO,
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) to MediaKind.VIDEO
        ).filter { kind == null || it.second == kind }
        for ((collection, mediaKind) in collections) {
            val direction = if (newestFirst) "DESC" else "ASC"
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED),
                null,
                null,
                "${MediaStore.MediaColumns.DATE_ADDED} $direction, ${MediaStore.MediaColumns._ID} $direction"
            )?.use { c ->
                var collected = 0
                while (collected < limit && c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                    // Skipped rows do not count toward limit, so reading continues until limit
                    // rows match or the cursor ends.
                    if (uri.toString() in excludedUris) continue
                    result += LocalMedia(uri, c.getString(1) ?: "media", c.getLong(2), c.getLong(3), mediaKind)
                    collected++
                }
            }
        }
        // Both collections arrive as separate sorted runs and need a merged sort; equal dates fall
        // back to the Uri string, and reversed flips both keys.
        val comparator = compareBy<LocalMedia> { it.date }.thenBy { it.uri.toString() }
        return result.sortedWith(if (newestFirst) comparator.reversed() else comparator).take(limit)
    }

    fun digest(uri: Uri): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: error("无法读取原始媒体")
        var bytes = 0L
        ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                // Checked before each 256 KiB read, so an interrupted thread stops between chunks.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read); bytes += read
            }
        }
        // Returns the bytes actually read and the hash as 64 lowercase hex characters.
        return bytes to digest.digest().joinToString("") { "%02x".format(it) }
    }
}
