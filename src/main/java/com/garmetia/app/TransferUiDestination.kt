/*
 * Lists the states the transfer UI can show, from an unconfigured connection through running,
 * pause and deletion steps to result, ready and selection.
 */
package com.garmetia.app

enum class TransferUiDestination {
    UNCONFIGURED,
    NEEDS_VERIFICATION,
    RESUME,
    RUNNING,
    PAUSED,
    DELETION_CHECKING,
    DELETION_REVIEW,
    COMPLETION_DECISION,
    DEFERRED,
    RESULT,
    READY,
    SELECTION,
}
