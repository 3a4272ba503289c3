package com.garmetia.app

import android.provider.MediaStore

import com.garmetia.app.core.VerifiedMedia


internal fun OffloadModel.mediaExists(item: VerifiedMedia): Boolean {
    // A null cursor leaves the item's state unknown; it is not proof that the item is gone.
    val cursor = application.contentResolver.query(
        item.uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null,
    ) ?: error(application.getString(R.string.backup_media_state_unknown))
    // An empty cursor means no row matches the URI, so the item counts as gone.
    return cursor.use { it.moveToFirst() }
}
