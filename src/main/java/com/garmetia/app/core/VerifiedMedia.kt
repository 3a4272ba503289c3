/*
 * Immutable record tying a local Uri to its name, size, remote path and status.
 */
package com.garmetia.app.core

import android.net.Uri

/**
 * Being a data class, it compares by value; new instances default to undeleted with phase
 * "verified".
 */
data class VerifiedMedia(
    val uri: Uri,
    val name: String,
    val sha256: String,
    val size: Long,
    val remotePath: String,
    val targetIdentity: String,
    val deleted: Boolean = false,
    val phase: String = "verified",
    val error: String = "",
)
