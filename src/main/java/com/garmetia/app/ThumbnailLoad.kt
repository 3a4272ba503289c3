package com.garmetia.app

// Loads a 96x96 thumbnail for the given media uri; returns null if loading fails
// 加载给定媒体 uri 的 96x96 缩略图；加载失败时返回 null
internal suspend fun loadThumbnail(context: android.content.Context, uri: android.net.Uri): android.graphics.Bitmap? {
    val thumbnailSize = android.util.Size(96, 96)
    // Any exception thrown while loading, such as for a missing or unreadable uri, becomes null
    // instead of reaching the caller.
    return runCatching { 
        context.contentResolver.loadThumbnail(uri, thumbnailSize, null) 
    }.getOrNull()
}
