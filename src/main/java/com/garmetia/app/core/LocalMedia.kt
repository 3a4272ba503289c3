/*
 * One media row built by MediaLibrary.oldest: content Uri, display name, size, date and kind.
 */
package com.garmetia.app.core

import android.net.Uri

data class LocalMedia(val uri: Uri, val name: String, val size: Long, val date: Long, val kind: MediaKind)
