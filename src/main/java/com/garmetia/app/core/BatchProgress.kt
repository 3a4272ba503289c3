/*
 * Holds a batch's item counts and uploaded versus source byte totals.
 */
package com.garmetia.app.core

data class BatchProgress(
    val total: Int,
    val verified: Int,
    val failed: Int,
    val unfinished: Int,
    val uploadedBytes: Long,
    val sourceBytes: Long
)
