/*
 * Remote state of one task: whether it is published, and the upload offset.
 */
package com.garmetia.app.core

data class BackupCheckpoint(val published: Boolean, val offset: Long)
