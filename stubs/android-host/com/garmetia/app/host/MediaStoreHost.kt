/*
 * Stand-in for Android's MediaStore provider (authority "media"), used by the start and the tests
 * under Robolectric. It serves the image and video files of one folder as the images and video
 * collections of any volume (content://media/<volume>/images/media[/<id>], .../video/media[/<id>])
 * with _id, _display_name, _size, date_added, date_modified and mime_type; selections and sort orders
 * run on an in-memory SQLite table. It reads the bytes (openFile), gives thumbnails (loadThumbnail asks
 * openTypedAssetFile for an image type: an image serves itself, a video a small poster PNG), and answers
 * MediaStore.createDeleteRequest with a PendingIntent that the host then accepts (the files and rows go)
 * or cancels through confirmPendingDelete.
 */
package com.garmetia.app.host

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

class MediaStoreHost : ContentProvider() {
    private lateinit var folder: File
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, _display_name TEXT, " +
                "_size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, _data TEXT)")
        }
    }
    private var pendingDelete: List<Uri>? = null

    override fun onCreate() = true

    /**
     * Puts a file named [name] with [bytes] into the folder and into its collection (by extension),
     * added at [dateAdded] (seconds); returns its content uri.
     */
    fun add(name: String, bytes: ByteArray, dateAdded: Long = System.currentTimeMillis() / 1000): Uri {
        val file = File(folder, name).apply { writeBytes(bytes) }
        return checkNotNull(register(file, dateAdded)) { "不是图片或视频：$name" }
    }

    /**
     * Finishes the system delete request that [activity] launched: accepted, its items' files and rows
     * go and RESULT_OK is delivered; cancelled, nothing goes and RESULT_CANCELED is delivered.
     */
    fun confirmPendingDelete(activity: ComponentActivity, accept: Boolean) {
        val uris = checkNotNull(pendingDelete) { "没有待确认的删除请求" }
        val request = checkNotNull(shadowOf(activity).lastIntentSenderRequest) { "删除请求没有被打开" }
        if (accept) {
            for (uri in uris) {
                runCatching { file(uri).delete() }
                db.delete("media", "kind = ? AND _id = ${ContentUris.parseId(uri)}", arrayOf(kind(uri)))
            }
        }
        pendingDelete = null
        activity.activityResultRegistry.dispatchResult(
            request.requestCode, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val where = listOfNotNull(
            "kind = ?",
            uri.pathSegments.getOrNull(3)?.let { "_id = ${ContentUris.parseId(uri)}" },
            selection?.let { "($it)" },
        ).joinToString(" AND ")
        return db.query("media", projection, where, arrayOf(kind(uri)) + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? =
        if (uri.pathSegments.size > 3) row(uri, "mime_type") else "vnd.android.cursor.dir/${kind(uri)}"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
        val file = if (kind(uri) == "video" && mimeTypeFilter.startsWith("image/")) poster() else file(uri)
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    // MediaStore.createDeleteRequest calls "create_delete_request" with the uris as clip data and
    // takes the PendingIntent under "result"; the activity launches its IntentSender for a result.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        check(method == "create_delete_request") { "MediaStore stand-in: 不支持 $method" }
        val clip = checkNotNull(extras?.getParcelable("clip_data", ClipData::class.java))
        pendingDelete = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val request = android.app.PendingIntent.getActivity(
            context, 0, Intent("com.garmetia.app.host.DELETE_REQUEST"), android.app.PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", request) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    private fun kind(uri: Uri) = uri.pathSegments[1]

    private fun row(uri: Uri, column: String): String? =
        db.rawQuery("SELECT $column FROM media WHERE kind = ? AND _id = ${ContentUris.parseId(uri)}", arrayOf(kind(uri)))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun file(uri: Uri) = File(row(uri, "_data") ?: throw FileNotFoundException(uri.toString()))

    private fun register(file: File, dateAdded: Long): Uri? {
        val extension = file.extension.lowercase()
        val (kind, mime) = IMAGES[extension]?.let { "images" to it } ?: VIDEOS[extension]?.let { "video" to it } ?: return null
        val id = db.insertOrThrow("media", null, ContentValues().apply {
            put("kind", kind)
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
            put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put("_data", file.absolutePath)
        })
        return ContentUris.withAppendedId(Uri.parse("content://media/${MediaStore.VOLUME_EXTERNAL}/$kind/media"), id)
    }

    private fun poster(): File = File(context!!.cacheDir, "video-poster.png").apply {
        if (!exists()) {
            val image = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().run {
                color = Color(0x30, 0x30, 0x38); fillRect(0, 0, 160, 120)
                color = Color.WHITE; fillPolygon(intArrayOf(65, 65, 100), intArrayOf(40, 80, 60), 3)
                dispose()
            }
            ImageIO.write(image, "png", this)
        }
    }

    companion object {
        private val IMAGES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "heic" to "image/heic")
        private val VIDEOS = mapOf("mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm", "mkv" to "video/x-matroska")

        /**
         * Registers the provider for authority "media", serving the image and video files already in
         * [folder] (date_added from each file's modification time), and returns it.
         */
        fun install(folder: File): MediaStoreHost =
            Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY).apply {
                this.folder = folder.apply { mkdirs() }
                folder.listFiles().orEmpty().sortedBy { it.lastModified() }.forEach { register(it, it.lastModified() / 1000) }
                // Under native graphics, the first image decode must happen on the main thread: one
                // first made by loadThumbnail on a background thread aborts the JVM (JniConstants).
                // Without native graphics there is no decoder, and nothing to warm up.
                runCatching { ImageDecoder.decodeBitmap(ImageDecoder.createSource(poster())) }
            }
    }
}
