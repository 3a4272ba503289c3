/*
 * Hands verified-media deletion results, the request id and the acceptance flag to the repository.
 */
package com.garmetia.app

import com.garmetia.app.core.VerifiedMedia

internal fun OffloadModel.persistDeletionResults(updated: List<VerifiedMedia>, requestId: String?, accepted: Boolean) {
    repository.saveDeletionResults(updated, requestId, accepted)
}
