/*
 * Count and total byte size, both zero by default; MediaLibrary.summary fills them.
 */
package com.garmetia.app.core

data class MediaSummary(val count: Int = 0, val bytes: Long = 0L)
