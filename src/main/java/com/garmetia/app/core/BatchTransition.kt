/*
 * Result of one state machine step: the new state plus an optional message.
 */
package com.garmetia.app.core

data class BatchTransition(
    val state: BatchState,
    val message: String? = null,
)
