/*
 * Lists eight batch statuses, from creation through deletion outcomes to failure.
 */
package com.garmetia.app.core

enum class BatchStatus {
    CREATED,
    RUNNING,
    PAUSED,
    WAITING_DELETE,
    DELETE_DEFERRED,
    COMPLETED,
    PARTIAL_FAILED,
    FAILED,
}
