/*
 * Ordered stages of a transfer, from idle through deletion checking.
 */
package com.garmetia.app.core

enum class TransferPhase {
    IDLE,
    PREPARING,
    TRANSFERRING,
    DELETION_CHECKING,
    FINISHED
}
