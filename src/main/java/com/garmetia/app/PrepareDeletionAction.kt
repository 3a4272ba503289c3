/*
 * Adapts OffloadModel.prepareDeletion into a no-argument callback for the UI.
 */
package com.garmetia.app

internal class PrepareDeletionAction(private val model: OffloadModel) : () -> Unit {
    override fun invoke() = model.prepareDeletion()
}
